package com.talnolio.javarebel;

/**
 * Generates the bytecode of a locator class whose static REBEL_RUNTIME field holds the runtime
 * associated with the class loader that defines the locator.
 */
public class RebelLocatorGenerator implements ClassVisitorHook {

  /**
   * name must be in internal form with slashes, for example "com/x/Locator". It is used as the
   * owner of every field reference and converted to dotted form only for Class.forName. Max stack
   * and locals are passed explicitly to visitMaxs below.
   */
  public static byte[] generateLocatorClass(String name) {
    BytecodeClassWriter cw = new BytecodeClassWriter(0);

    // class file version 46, public super
    cw.visit(46, 33, name, null, "java/lang/Object", null);
    cw.visitSource("RebelLocator.java", null);
    //
    // REBEL_RUNTIME keeps the reference to the runtime associated with the declaring class loader
    // (public static final synthetic)
    //
    {
      cw.visitField(4121, "REBEL_RUNTIME", DescriptorUtil.getDescriptorOf(RebelContext.class), null, null).visitEnd();
    }
    //
    // Caches the Class object of the locator itself (static synthetic)
    //
    {
      // Lazily filled by the static initializer below, which reads it first and loads the class
      // only when it is null.
      cw.visitField(4104, "class$0", "Ljava/lang/Class;", null, null).visitEnd();
    }
    //
    // Static initializer: resolves the runtime through the class loader of the locator
    //
    {
      ClassVisitorChain mv = cw.visitMethod(4104, "<clinit>", "()V", null, null); // static synthetic
      mv.visitCode();
      //
      // if (class$0 == null) { class$0 = Class.forName(name); }
      //
      Label L0 = new Label();
      Label L1 = new Label();
      Label L2 = new Label();
      mv.visitTryCatchBlock(L0, L1, L2, "java/lang/ClassNotFoundException");
      Label L3 = new Label();
      mv.visitLabel(L3);
      mv.visitLineNumber(9, L3);
      mv.visitFieldInsn(178, name, "class$0", "Ljava/lang/Class;"); // GETSTATIC
      // The duplicate stays on the stack after IFNONNULL jumps to L4, where getClassLoader
      // consumes it.
      mv.visitInsn(89); // DUP
      Label L4 = new Label();
      mv.visitJumpInsn(199, L4); // IFNONNULL
      mv.visitInsn(87); // POP
      // Begin of the ClassNotFoundException guarded block
      mv.visitLabel(L0);
      mv.visitLdcInsn(name.replace('/', '.'));
      mv.visitMethodInsn(184, "java/lang/Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;"); // INVOKESTATIC
      mv.visitLabel(L1);
      // The duplicate stored into class$0 leaves the loaded Class on the stack for the code at L4.
      mv.visitInsn(89); // DUP
      mv.visitFieldInsn(179, name, "class$0", "Ljava/lang/Class;"); // PUTSTATIC
      {
        mv.visitJumpInsn(167, L4); // GOTO
        // The handler starts with the caught exception on the stack. NEW, DUP_X1 and SWAP put it
        // on top, above two copies of the new error, so getMessage can read it. This needs the 3
        // stack slots declared below.
        mv.visitLabel(L2);
        {
          // throw new NoClassDefFoundError(e.getMessage())
          mv.visitTypeInsn(187, "java/lang/NoClassDefFoundError"); // NEW
          mv.visitInsn(90); // DUP_X1
          mv.visitInsn(95); // SWAP
          mv.visitMethodInsn(182, "java/lang/Throwable", "getMessage", "()Ljava/lang/String;"); // INVOKEVIRTUAL
          mv.visitMethodInsn(183, "java/lang/NoClassDefFoundError", "<init>", "(Ljava/lang/String;)V"); // INVOKESPECIAL
        }
        mv.visitInsn(191); // ATHROW
      }
      //
      // Locate the runtime from the class loader of the locator
      //
      mv.visitLabel(L4);
      // The runtime is found through the locator's own loader, so each defining loader gets its
      // own REBEL_RUNTIME.
      mv.visitMethodInsn(182, "java/lang/Class", "getClassLoader", "()Ljava/lang/ClassLoader;"); // INVOKEVIRTUAL
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(ClassLoaderRegistry.class), "getRebelClassLoader", "(" + "Ljava/lang/ClassLoader;" + ")" + DescriptorUtil.getDescriptorOf(RebelLoader.class)); // INVOKESTATIC
      mv.visitMethodInsn(185, DescriptorUtil.getInternalName(RebelLoader.class), "getRebelRuntime", "()" + DescriptorUtil.getDescriptorOf(RebelContext.class)); // INVOKEINTERFACE
      mv.visitFieldInsn(179, name, "REBEL_RUNTIME", DescriptorUtil.getDescriptorOf(RebelContext.class)); // PUTSTATIC
      //
      // return
      //
      Label L8 = new Label();
      mv.visitLabel(L8);
      mv.visitLineNumber(5, L8);
      mv.visitInsn(177); // RETURN
      //
      // Stack and locals
      //
      mv.visitMaxs(3, 0);
      //
      // End of method
      //
      mv.visitEnd();
    }

    //
    // No-arg constructor that calls super {@link Object#Object()} (public synthetic)
    //
    {
      ClassVisitorChain mv = cw.visitMethod(4097, "<init>", "()V", null, null);
      mv.visitCode();
      Label L0 = new Label();
      mv.visitLabel(L0);
      mv.visitLineNumber(6, L0);
      mv.visitVarInsn(25, 0); // ALOAD
      mv.visitMethodInsn(183, "java/lang/Object", "<init>", "()V"); // INVOKESPECIAL
      mv.visitInsn(177); // RETURN
      Label L1 = new Label();
      mv.visitLabel(L1);
      //
      // Local variables
      //
      mv.visitLocalVariable("this", "L" + name + ";", null, L0, L1, 0);
      //
      // Stack and locals
      //
      mv.visitMaxs(1, 1);
      //
      // End of method
      //
      mv.visitEnd();
    }
    cw.visitEnd();
    return cw.toByteArray();
  }

}
