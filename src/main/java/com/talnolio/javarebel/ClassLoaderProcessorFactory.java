package com.talnolio.javarebel;

/**
 * The rewrite of java.lang.ClassLoader: once premain ran, defineClass(String, byte[], int, int,
 * ProtectionDomain) passes the bytes through RuntimeInstall.transform and hands the defined class
 * to RuntimeInstall.afterDefineClass.
 */
final class ClassLoaderProcessorFactory implements ProcessorBuilder {
  private static final String RUNTIME_INSTALL = "com/talnolio/javarebel/java4/RuntimeInstall";
  private static final String DEFINE_CLASS_DESC = "(Ljava/lang/String;[BIILjava/security/ProtectionDomain;)Ljava/lang/Class;";

  public ClassSink build(ClassSink sink) {
    return new ClassFilterVisitor(sink) {
      public ClassVisitorChain visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        ClassVisitorChain mv = super.visitMethod(access, name, desc, signature, exceptions);
        if ("defineClass".equals(name) && DEFINE_CLASS_DESC.equals(desc)) {
          return new DefineClassAdapter(mv);
        }
        return mv;
      }
    };
  }

  private static final class DefineClassAdapter extends DelegatingMethodVisitor {
    DefineClassAdapter(ClassVisitorChain mv) {
      super(mv);
    }

    public void visitCode() {
      super.visitCode();
      Label skip = new Label();
      BytecodeTransformer.emitPremainCheck(mv, skip);
      // b = RuntimeInstall.transform(this, name, b, off, len); off = 0; len = b.length;
      mv.visitVarInsn(25, 0); // ALOAD
      mv.visitVarInsn(25, 1);
      mv.visitVarInsn(25, 2);
      mv.visitVarInsn(21, 3); // ILOAD
      mv.visitVarInsn(21, 4);
      mv.visitMethodInsn(184, RUNTIME_INSTALL, "transform", "(Ljava/lang/ClassLoader;Ljava/lang/String;[BII)[B"); // INVOKESTATIC
      mv.visitVarInsn(58, 2); // ASTORE
      mv.visitInsn(3); // ICONST_0
      mv.visitVarInsn(54, 3); // ISTORE
      mv.visitVarInsn(25, 2);
      mv.visitInsn(190); // ARRAYLENGTH
      mv.visitVarInsn(54, 4);
      mv.visitLabel(skip);
    }

    public void visitInsn(int opcode) {
      if (opcode == 176) { // ARETURN: RuntimeInstall.afterDefineClass(result, this, name)
        mv.visitInsn(89); // DUP
        mv.visitVarInsn(25, 0);
        mv.visitVarInsn(25, 1);
        mv.visitMethodInsn(184, RUNTIME_INSTALL, "afterDefineClass", "(Ljava/lang/Class;Ljava/lang/ClassLoader;Ljava/lang/String;)V");
      }
      super.visitInsn(opcode);
    }
  }
}
