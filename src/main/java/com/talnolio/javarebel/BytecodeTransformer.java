package com.talnolio.javarebel;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.ProtectionDomain;

/**
 * Bytecode transformation and code emission helpers.
 */
public abstract class BytecodeTransformer implements ExcludedNames, ClassVisitorHook {

  /**
   * Computed once at class initialization from JavaRebelOptions. checkClassVersion rejects any
   * class file whose major version is above this value.
   */
  static final int maxMajorVersion = detectMaxMajorVersion();
  
  static Class grClass;
  static Class fzClass;
  static Class gBClass;
  static Class objectClass;
  static Class runtimeInstallClass;
  
  /**
   * The flags are tested from oldest to newest. When none is set, the running JVM's class-file
   * version is the ceiling.
   */
  private static int detectMaxMajorVersion() {
    if (JavaRebelOptions.isJava14) {
      return 48;
    } else if (JavaRebelOptions.isJava15) {
      return 49;
    } else if (JavaRebelOptions.isJava16) {
      return 50;
    } else {
      return (int) Float.parseFloat(System.getProperty("java.class.version"));
    }
  }
  
  /**
   * Throws UnsupportedClassVersionError if the specified byte[] is not supported JavaRebel version.
   * 
   * @param data byte[] to check
   * @throws UnsupportedClassVersionError
   */
  public static void checkClassVersion(byte[] data) {
    // MajorVersionVisitor always throws from its first callback, so reading never goes past the
    // header and the reader flag has no effect.
    try {
      // checks class version persisted in the class file
      ClassByteReader reader = new ClassByteReader(data);
      reader.accept(new MajorVersionVisitor(), 8);
    }
    catch (ClassReadAbortException exc) {
      //ignore, version is supported
    }
  }
  
  /**
   * Read class bytes for given class from the system class loader resources.
   * 
   * @param clazz Class to read
   * @return byte[] class bytes
   */
  public static byte[] readClassBytes(Class clazz) {
    // Only the system class loader is searched, so a class visible only to another loader yields
    // null. Example: a.b.C becomes "a/b/C.class".
    return loadResourceBytes(clazz.getName().replace('.', '/') + ".class");
  }
  
  /**
   * Load resource from system classloader
   * @return byte[] resource bytes or null if resource cannot be loaded
   */
  private static byte[] loadResourceBytes(String resource) {

    final InputStream stream = ClassLoader.getSystemResourceAsStream(resource);
    // A missing resource is reported as null rather than as an exception.
    if (stream == null) {
      return null;
    }
    return StreamUtils.readStreamAndClose(new BufferedInputStream(stream));
  }
  
  
  /**
   * Adjust flags to make a class public.
   * 
   * @param flags Access flags.
   * @return Adjusted access flags.
   */
  public static int makePublic(int flags) {
    // make public
    if ((flags & 0x0002) != 0) flags ^= 0x0002; // private
    // Each bit is tested before the XOR, so the XOR only clears and never sets it. Example: 0x0014
    // becomes 0x0011, and 0x0012 also becomes 0x0011.
    if ((flags & 0x0004) != 0) flags ^= 0x0004; // protected
    flags |= 0x0001; // public
    return flags;
  }
  
  /**
   * Adjust flags to make a class protected if it's not public.
   * 
   * @param flags Access flags.
   * @return Adjusted access flags.
   */
  public static int makeProtected(int flags) {
    // make protected if not public
    if ((flags & 0x0002) != 0) flags ^= 0x0002; // private
    // A public class does not get the protected bit added, so the two never combine. Example:
    // 0x0002 becomes 0x0004, and 0x0001 stays 0x0001.
    if ((flags & 0x0001) == 0) flags |= 0x0004; // protected
    return flags;
  }
  
  /**
   * Adjust flags to remove {@code final} (if present).
   * 
   * @param flags Access flags.
   * @return Adjusted access flags.
   */
  public static int removeFinal(int flags) {
    if ((flags & 0x0010) != 0) flags ^= 0x0010;
    return flags;
  }
  
  /**
   * Adjust flags to remove {@code abstract} (if present).
   * 
   * @param flags Access flags.
   * @return Adjusted access flags.
   */
  public static int removeAbstract(int flags) {
    if ((flags & 0x0400) != 0) flags ^= 0x0400;
    return flags;
  }
  
  /**
   * Adjust flags to remove the 0x0020, {@code abstract}, 0x0100 and {@code final} bits
   * (if present) and turn {@code protected} into {@code public}.
   * 
   * @param flags Access flags.
   * @param synthetic Also add the synthetic flag.
   * @return Adjusted access flags.
   */
  public static int adjustAccessFlags(int flags, boolean synthetic) {
    // Example: 0x0414 (abstract, final, protected) becomes 0x0001, or 0x1001 when synthetic is
    // true.
    if ((flags & 0x0020) != 0) flags ^= 0x0020;
    if ((flags & 0x0400) != 0) flags ^= 0x0400;
    if ((flags & 0x0100) != 0) flags ^= 0x0100;
    if ((flags & 0x0010) != 0) flags ^= 0x0010;
    // Only protected is widened to public; a private bit passes through unchanged.
    if ((flags & 0x0004) != 0) flags = (flags ^ 0x0004) | 0x0001;
    if (synthetic) flags |= 0x1000;
    return flags;
  }
  
  /**
   * Emit instructions that load the class with the given name through
   * {@link Class#forName(String)}. A {@link ClassNotFoundException} is turned
   * into a {@link NoClassDefFoundError} at runtime.
   * The loaded class is left on the stack.
   * 
   * @param cv where instructions should be emitted
   * @param clsName name of the class to load
   */
  public static void emitClassForName(ClassVisitorChain cv, String clsName) {

    // The try range runs from lTS to lTE and the handler also starts at lTE. Because the range end
    // is exclusive, the handler is not covered by its own catch.
    Label lTS = new Label();
    Label lTE = new Label();
    Label lEnd = new Label();

    cv.visitTryCatchBlock(lTS, lTE, lTE, "java/lang/ClassNotFoundException");
    
    cv.visitLabel(lTS);
    
    // Class.forName(clsName)
    cv.visitLdcInsn(clsName);
    cv.visitMethodInsn(184, "java/lang/Class" , "forName", "(Ljava/lang/String;)Ljava/lang/Class;"); // INVOKESTATIC
    // The normal path jumps over the handler and leaves the loaded Class on the stack.
    cv.visitJumpInsn(167, lEnd); // GOTO
    
    // catch (ClassNotFoundException e) -> throw new NoClassDefFoundError(e.getMessage())
    cv.visitLabel(lTE);
    cv.visitTypeInsn(187, "java/lang/NoClassDefFoundError"); // NEW
    // The stack here is [e, err]. DUP_X1 and SWAP turn it into [err, err, e], so getMessage reads
    // e, the constructor consumes one err, and the other is left for ATHROW.
    cv.visitInsn(90); // DUP_X1
    cv.visitInsn(95); // SWAP
    cv.visitMethodInsn(182, "java/lang/Throwable", "getMessage", "()Ljava/lang/String;"); // INVOKEVIRTUAL
    cv.visitMethodInsn(183, "java/lang/NoClassDefFoundError", "<init>", "(Ljava/lang/String;)V"); // INVOKESPECIAL
    cv.visitInsn(191); // ATHROW
    cv.visitLabel(lEnd);

  } 
  
  /**
   * Emit instructions that jump to the given label if JRebel is currently active.
   * 
   * @param cv
   * @param label
   */
  public static void emitIsActiveCheck(ClassVisitorChain cv, Label label) {
    // gr is resolved on first use and cached in grClass; a missing class surfaces as
    // NoClassDefFoundError.
    cv.visitMethodInsn(184, DescriptorUtil.getInternalName(grClass==null?(grClass = loadClassOrFail("com.talnolio.javarebel.RebelState")):grClass), "isActive", "()Z");
    // IFNE consumes the boolean and jumps on true; false falls through to the next instruction.
    cv.visitJumpInsn(154, label); // IFNE
  }
  
  /**
   * Emit instructions that jump to the given label if intercepted invoke is currently active.
   * 
   * @param cv
   * @param label
   */
  public static void emitIsInvokeActiveCheck(ClassVisitorChain cv, Label label) {
    cv.visitMethodInsn(184, DescriptorUtil.getInternalName(grClass==null?(grClass = loadClassOrFail("com.talnolio.javarebel.RebelState")):grClass), "isInvokeActive", "()Z");
    cv.visitJumpInsn(154, label); // IFNE
  }
  
  /**
   * Emit code to initialize instance field selector.
   * 
   * @param cv
   * @param owner
   */
  public static void emitFieldsInit(ClassVisitorChain cv, String owner) {
    // this.__JR_FIELDS__ = new JrFieldValues();
    cv.visitVarInsn(25, 0); // ALOAD
    // Slot 0 must hold this, so this fits only instance methods and constructors. The stack goes
    // [this] to [this, fz, fz], then after <init> to [this, fz], and PUTFIELD leaves nothing.
    cv.visitTypeInsn(187, DescriptorUtil.getInternalName(fzClass==null?(fzClass = loadClassOrFail("com.talnolio.javarebel.JrFieldValues")):fzClass));
    cv.visitInsn(89); // DUP
    cv.visitMethodInsn(183, DescriptorUtil.getInternalName(fzClass==null?(fzClass = loadClassOrFail("com.talnolio.javarebel.JrFieldValues")):fzClass), "<init>", "()V");
    cv.visitFieldInsn(181, owner, "__JR_FIELDS__", FIELD_VALUES_DESCRIPTOR); // PUTFIELD
  }
  
  /**
   * Emit code to initialize selector and store it to local variable with given slot index.
   * 
   * @param cv
   * @param owner
   * @param slot
   */
  public static void emitIndexedFieldsInit(ClassVisitorChain cv, String owner, int slot) {
    // this.__JR_FIELDS__ = local[slot] = new JrFieldValues();
    cv.visitVarInsn(25, 0); // ALOAD
    cv.visitTypeInsn(187, DescriptorUtil.getInternalName(fzClass==null?(fzClass = loadClassOrFail("com.talnolio.javarebel.JrFieldValues")):fzClass));
    cv.visitInsn(89); // DUP
    cv.visitMethodInsn(183, DescriptorUtil.getInternalName(fzClass==null?(fzClass = loadClassOrFail("com.talnolio.javarebel.JrFieldValues")):fzClass), "<init>", "()V");
    // The second DUP keeps a copy for the local: [this, fz] becomes [this, fz, fz], ASTORE takes
    // one, and PUTFIELD takes the remaining two.
    cv.visitInsn(89); // DUP
    cv.visitVarInsn(58, slot); // ASTORE
    cv.visitFieldInsn(181, owner, "__JR_FIELDS__", FIELD_VALUES_DESCRIPTOR); // PUTFIELD
  }
  
  /**
   * Emit a call to the getter of JrFieldValues that matches the given field descriptor,
   * e.g. {@code int getInt(String)}. Object and array values are read with
   * {@code Object get(String)} and cast to the field type.
   * 
   * @param code emitter to emit the dispatch
   * @param desc field descriptor
   */
  public static void emitGetterDispatch(BytecodeEmitter code, String desc) {
    
    DescriptorUtil type = DescriptorUtil.parse(desc);

    // Sorts outside 1 to 10 match no case, and then nothing is emitted.
    switch (type.getSort()) {
      
    case 1: // boolean
      // fzClass is resolved on first use and then reused by every case here and by the setter
      // dispatch.
      code.invokeVirtual(DescriptorUtil.ofClass(fzClass==null?(fzClass = loadClassOrFail("com.talnolio.javarebel.JrFieldValues")):fzClass), MethodSignature2.parse("boolean getBoolean(String)"));
      break;
    case 2: // char
      code.invokeVirtual(DescriptorUtil.ofClass(fzClass==null?(fzClass = loadClassOrFail("com.talnolio.javarebel.JrFieldValues")):fzClass), MethodSignature2.parse("char getChar(String)"));
      break;
    case 3: // byte
      code.invokeVirtual(DescriptorUtil.ofClass(fzClass==null?(fzClass = loadClassOrFail("com.talnolio.javarebel.JrFieldValues")):fzClass), MethodSignature2.parse("byte getByte(String)"));
      break;
    case 4: // short
      code.invokeVirtual(DescriptorUtil.ofClass(fzClass==null?(fzClass = loadClassOrFail("com.talnolio.javarebel.JrFieldValues")):fzClass), MethodSignature2.parse("short getShort(String)"));
      break;
    case 5: // int
      code.invokeVirtual(DescriptorUtil.ofClass(fzClass==null?(fzClass = loadClassOrFail("com.talnolio.javarebel.JrFieldValues")):fzClass), MethodSignature2.parse("int getInt(String)"));
      break;
    case 6: // float
      code.invokeVirtual(DescriptorUtil.ofClass(fzClass==null?(fzClass = loadClassOrFail("com.talnolio.javarebel.JrFieldValues")):fzClass), MethodSignature2.parse("float getFloat(String)"));
      break;
    case 7: // long
      code.invokeVirtual(DescriptorUtil.ofClass(fzClass==null?(fzClass = loadClassOrFail("com.talnolio.javarebel.JrFieldValues")):fzClass), MethodSignature2.parse("long getLong(String)"));
      break;
    case 8: // double
      code.invokeVirtual(DescriptorUtil.ofClass(fzClass==null?(fzClass = loadClassOrFail("com.talnolio.javarebel.JrFieldValues")):fzClass), MethodSignature2.parse("double getDouble(String)"));
      break;
    case 9: // array
    case 10: // object
      code.invokeVirtual(DescriptorUtil.ofClass(fzClass==null?(fzClass = loadClassOrFail("com.talnolio.javarebel.JrFieldValues")):fzClass), MethodSignature2.parse("Object get(String)"));
      // get returns Object, so a cast to the field's own type is needed before the value can be
      // used as that type. Arrays take the same path with an array cast.
      code.checkCast(DescriptorUtil.parse(desc));
      break;
    }
  }
  
  /**
   * Emit a call to the setter of JrFieldValues that matches the given field descriptor,
   * e.g. {@code void setInt(String, int)}. Object and array values are written with
   * {@code void set(String, Object)}.
   * 
   * @param code emitter to emit the dispatch
   * @param desc field descriptor
   */
  public static void emitSetterDispatch(BytecodeEmitter code, String desc) {
    
    DescriptorUtil type = DescriptorUtil.parse(desc);

    // As with the getter, unmatched sorts emit nothing. Object and array values need no cast
    // because set takes Object.
    switch (type.getSort()) {
      
    case 1: // boolean
      code.invokeVirtual(DescriptorUtil.ofClass(fzClass==null?(fzClass = loadClassOrFail("com.talnolio.javarebel.JrFieldValues")):fzClass), MethodSignature2.parse("void setBoolean(String, boolean)"));
      break;
    case 2: // char
      code.invokeVirtual(DescriptorUtil.ofClass(fzClass==null?(fzClass = loadClassOrFail("com.talnolio.javarebel.JrFieldValues")):fzClass), MethodSignature2.parse("void setChar(String, char)"));
      break;
    case 3: // byte
      code.invokeVirtual(DescriptorUtil.ofClass(fzClass==null?(fzClass = loadClassOrFail("com.talnolio.javarebel.JrFieldValues")):fzClass), MethodSignature2.parse("void setByte(String, byte)"));
      break;
    case 4: // short
      code.invokeVirtual(DescriptorUtil.ofClass(fzClass==null?(fzClass = loadClassOrFail("com.talnolio.javarebel.JrFieldValues")):fzClass), MethodSignature2.parse("void setShort(String, short)"));
      break;
    case 5: // int
      code.invokeVirtual(DescriptorUtil.ofClass(fzClass==null?(fzClass = loadClassOrFail("com.talnolio.javarebel.JrFieldValues")):fzClass), MethodSignature2.parse("void setInt(String, int)"));
      break;
    case 6: // float
      code.invokeVirtual(DescriptorUtil.ofClass(fzClass==null?(fzClass = loadClassOrFail("com.talnolio.javarebel.JrFieldValues")):fzClass), MethodSignature2.parse("void setFloat(String, float)"));
      break;
    case 7: // long
      code.invokeVirtual(DescriptorUtil.ofClass(fzClass==null?(fzClass = loadClassOrFail("com.talnolio.javarebel.JrFieldValues")):fzClass), MethodSignature2.parse("void setLong(String, long)"));
      break;
    case 8: // double
      code.invokeVirtual(DescriptorUtil.ofClass(fzClass==null?(fzClass = loadClassOrFail("com.talnolio.javarebel.JrFieldValues")):fzClass), MethodSignature2.parse("void setDouble(String, double)"));
      break;
    case 9: // array
    case 10: // object
      code.invokeVirtual(DescriptorUtil.ofClass(fzClass==null?(fzClass = loadClassOrFail("com.talnolio.javarebel.JrFieldValues")):fzClass), MethodSignature2.parse("void set(String, Object)"));
      break;
    }
  }
  
  /**
   * Put a runtime reference: GETSTATIC of the REBEL_RUNTIME field of the given class.
   * 
   * @param cv
   * @param loaderDesc
   */
  public static void emitRebelRuntimeGet(ClassVisitorChain cv, LoaderDescriptor loaderDesc) {
    // The field is read from the class named by loaderDesc, not from the class being emitted into;
    // its type is gB.
    cv.visitFieldInsn(178, loaderDesc.getName(), "REBEL_RUNTIME", DescriptorUtil.getDescriptorOf(gBClass==null?(gBClass = loadClassOrFail("com.talnolio.javarebel.RebelContext")):gBClass));
  }
  
  /**
   * Emit code to convert the value returned by a selector to the return type
   * of the given method descriptor; the value is popped for void methods.
   * 
   * @param gen
   * @param loaderDesc
   * @param desc
   */
  public static void emitReturnConversion(BytecodeEmitter gen, LoaderDescriptor loaderDesc, String desc) {
    // Skipping is allowed only for object returns, so the void pop below is never bypassed. In
    // this case the Object result reaches the caller uncast.
    if (!ProductInfo.canRedefineClass() && ProductInfo.isUnverifiableLoaded() && DescriptorUtil.getReturnType(desc).getSort() == 10) {
      return; // object result is left without a cast
    } else {
      gen.unbox(DescriptorUtil.getReturnType(desc));
    }
    // remove return value in case of void
    if (DescriptorUtil.getReturnType(desc).getSort() == 0) {
      // For a void method the selector still returns an Object, and popping it keeps the stack
      // balanced.
      gen.pop();
    }        
  }
  
  /**
   * Emit code to call the interface selector {@code __jr_selector__} with the key
   * of the invoked method and handle return value accordingly.
   * The target and the argument array must be already loaded to stack.
   * 
   * @param gen
   * @param loaderDesc
   * @param invokedOwner
   * @param invokedName
   * @param invokedDesc
   */
  public static void emitInterfaceSelectorCall(BytecodeEmitter gen, LoaderDescriptor loaderDesc, String invokedOwner, String invokedName, String invokedDesc) {
    // The stack [target, args] becomes [target, args, key], then SWAP gives [target, key, args],
    // the order the (I[Object) selector expects.
    gen.push(MemberPool.internKeyId(invokedName, invokedDesc));
    gen.swap();
    gen.visitMethodInsn(185, invokedOwner, "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;"); // INVOKEINTERFACE
    BytecodeTransformer.emitReturnConversion(gen, loaderDesc, invokedDesc);
  }
  
  /**
   * Emit code to call the virtual selector {@code __jr_selector__} with the key
   * of the invoked method and handle return value accordingly.
   * The target and the argument array must be already loaded to stack.
   * 
   * @param gen
   * @param loaderDesc
   * @param invokedOwner
   * @param invokedName
   * @param invokedDesc
   */
  public static void emitVirtualSelectorCall(BytecodeEmitter gen, LoaderDescriptor loaderDesc, String invokedOwner, String invokedName, String invokedDesc) {
    // This is the same reordering as in the interface call; only the invoke opcode differs.
    gen.push(MemberPool.internKeyId(invokedName, invokedDesc));
    gen.swap();
    gen.visitMethodInsn(182, invokedOwner, "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;"); // INVOKEVIRTUAL
    BytecodeTransformer.emitReturnConversion(gen, loaderDesc, invokedDesc);
  }
  
  /**
   * Emit code to redirect a constructor call. When classes can be redefined,
   * the special constructor of the owner is called with a null marker, the
   * constructor key and the argument array; otherwise the init selector of the
   * owner is called with the key and the argument array.
   * The target and the argument array must be already loaded to stack.
   * 
   * @param gen
   * @param loaderDesc
   * @param invokedOwner
   * @param invokedDesc
   */
  public static void emitConstructorRedirect(BytecodeEmitter gen, LoaderDescriptor loaderDesc, String invokedOwner, String invokedDesc) {
    if (ProductInfo.canRedefineClass()) {
      // From [target, args], ACONST_NULL and SWAP give [target, null, args]; the key and SWAP then
      // give [target, null, key, args] for the redirect constructor.
      gen.visitInsn(1); // ACONST_NULL
      gen.swap();
      gen.push(MemberPool.internKeyId("<init>", invokedDesc));
      gen.swap();
      gen.visitMethodInsn(183, invokedOwner, "<init>", BytecodeTransformer.CALLBACK_DESCRIPTOR); // INVOKESPECIAL
    } else {
      // Without redefinition, the key and args go to a void init selector named per owner, so no
      // return conversion follows.
      gen.push(MemberPool.internKeyId("<init>", invokedDesc));
      gen.swap();
      gen.visitMethodInsn(182, invokedOwner, NameUtil.makeInitSelector(invokedOwner), "(I[Ljava/lang/Object;)V"); // INVOKEVIRTUAL
    }
  }
  
  /**
   * Emit code to call the static selector {@code __jr_static_selector__} with the key
   * of the invoked method and handle return value accordingly.
   * The argument array must be already loaded to stack.
   * 
   * @param gen
   * @param loaderDesc
   * @param invokedOwner
   * @param invokedName
   * @param invokedDesc
   */
  public static void emitStaticSelectorCall(BytecodeEmitter gen, LoaderDescriptor loaderDesc, String invokedOwner, String invokedName, String invokedDesc) {
    // The stack [args] becomes [key, args]; there is no receiver because the selector is static.
    gen.push(MemberPool.internKeyId(invokedName, invokedDesc));
    gen.swap();
    gen.visitMethodInsn(184, invokedOwner, "__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;"); // INVOKESTATIC
    // return type convert
    BytecodeTransformer.emitReturnConversion(gen, loaderDesc, invokedDesc);
  }
  
  /**
   * Emit code to call the super selector of the owner with the key of the
   * invoked method and handle return value accordingly.
   * The target and the argument array must be already loaded to stack.
   * 
   * @param gen
   * @param loaderDesc
   * @param invokedOwner
   * @param invokedName
   * @param invokedDesc
   */
  public static void emitNamedSelectorCall(BytecodeEmitter gen, LoaderDescriptor loaderDesc, String invokedOwner, String invokedName, String invokedDesc) {
    // The super selector name is derived from the owner, so each class level calls its own
    // selector.
    gen.push(MemberPool.internKeyId(invokedName, invokedDesc));
    gen.swap();
    gen.visitMethodInsn(182, invokedOwner, NameUtil.makeSuperSelector(invokedOwner), "(I[Ljava/lang/Object;)Ljava/lang/Object;"); // INVOKEVIRTUAL
    // return type convert
    BytecodeTransformer.emitReturnConversion(gen, loaderDesc, invokedDesc);
  }
  
  /**
   * Emit byte code that moves the arguments described by the given method
   * descriptor from the stack into a new Object[], boxing primitives.
   * Leaves the array on the stack when done. Without arguments only
   * {@code pushType(null)} is emitted. Supports wide types.
   * 
   * @param generator
   * @param desc
   */
  public static void createArgumentArray(BytecodeEmitter generator, String desc) {
    
    // n counts arguments, not slots: (JI) gives n = 2 although the arguments use three slots.
    DescriptorUtil[] types = DescriptorUtil.getArgumentTypes(desc);
    int n = types.length;
    if (n == 0) {
      // Returns before any array is created when there are no arguments.
      generator.pushType((DescriptorUtil) null);
      return;
    }
    
    // The array is pushed above the arguments, and each pass stores the topmost remaining
    // argument, so indexes run from n-1 down to 0. Example for (IJ): the long goes to index 1,
    // then the int to index 0.
    generator.push(n);
    generator.newArray(DescriptorUtil.ofClass(objectClass==null?(objectClass = loadClassOrFail("java.lang.Object")):objectClass));
    
    // fill the array starting from the last argument, which is on top of the stack
    for (int i = 0; i < n; i++) {
  
      // move array below the argument
      if (types[n - i - 1].getSize() == 1) {
        // For a one-slot value, [x, arr] becomes [arr, x, arr] after DUP_X1 and [arr, arr, x]
        // after SWAP.
        generator.dupX1();
        generator.swap();
      } 
      else {              // DOUBLE and LONG
        // For a two-slot value w, two DUP_X2 give [arr, arr, w, arr] and POP leaves [arr, arr, w].
        // A plain SWAP cannot cross a wide value.
        generator.dupX2();
        generator.dupX2();
        generator.pop();
      }
      
      // load index
      generator.push(n - i - 1);
  
      // move argument above the index
      if (types[n - i - 1].getSize() == 1) {
        // [arr, arr, x, i] becomes [arr, arr, i, x].
        generator.swap();
      } else {            // DOUBLE and LONG
        // [arr, arr, w, i] becomes [arr, arr, i, w, i] after DUP_X2, then [arr, arr, i, w] after
        // POP.
        generator.dupX2();
        generator.pop();
      }
      generator.box(types[n - i - 1]);
      // AASTORE consumes arr, i and the boxed value, leaving one arr for the next pass.
      generator.arrayStore(DescriptorUtil.ofClass(objectClass==null?(objectClass = loadClassOrFail("java.lang.Object")):objectClass));
    }    
  }
      
  /**
   * Emit byte code that loads the elements of the Object[] on top of the stack
   * onto the stack, unboxed to the argument types of the given method descriptor,
   * and pops the array. Supports wide types.
   * 
   * @param generator
   * @param desc
   */
  public static void packArguments(BytecodeEmitter generator, String desc) {
    packArguments(generator, DescriptorUtil.getArgumentTypes(desc));
  }
  
  /**
   * Pushes the values in argument order 0 to n-1, the order a call with these types expects. The
   * array stays on top until the final POP.
   */
  public static void packArguments(BytecodeEmitter generator, DescriptorUtil[] args) {
    
    int n = args.length;
    if (n == 0) {
      // no arguments, just pop the array
      generator.pop();
      return;
    }

    for (int i = 0; i < n; i++) {
      // Each pass turns [arr] into [arr, arr, i]; AALOAD and unbox then give [arr, v].
      generator.dup();
      generator.push(i);
      generator.arrayLoad(DescriptorUtil.ofClass(objectClass==null?(objectClass = loadClassOrFail("java.lang.Object")):objectClass));
      generator.unbox(args[i]);
      // move array back on top
      if (args[i].getSize() == 1) {
        // [arr, v] becomes [v, arr].
        generator.swap();
      }
      else {
        // For a wide v, DUP2_X1 gives [w, arr, w] and POP2 drops the upper copy, leaving [w, arr].
        generator.dup2X1();
        generator.pop2();
      }
    }
    generator.pop();
  }
      
  /**
   * Emit byte code that stores the elements of the Object[] on top of the stack
   * into consecutive local variables, unboxed to the argument types of the given
   * method descriptor, and pops the array. Supports wide types.
   * 
   * @param generator
   * @param desc
   * @param virtualArgsIdx index of the first local variable to store into
   */
  public static void storeArgumentsToLocals(BytecodeEmitter generator, ClassVisitorChain mv, String desc, int virtualArgsIdx) {
    
    DescriptorUtil[] args = DescriptorUtil.getArgumentTypes(desc);
    storeArgumentsToLocalsFrom(generator, mv, args, virtualArgsIdx);
  }
  
  public static void storeArgumentsToLocalsFrom(BytecodeEmitter generator, ClassVisitorChain mv, DescriptorUtil[] args, int virtualArgsIdx) {

    int n = args.length;
    if (n == 0) {
      generator.pop();
      return;
    }

    // The slot advances by each type's size. Example: (JI) starting at slot 1 stores the long in
    // slots 1-2 and the int in slot 3.
    int fieldId = virtualArgsIdx;
    for (int i = 0; i < n; i++) {
      generator.dup();
      generator.push(i);
      generator.arrayLoad(DescriptorUtil.ofClass(objectClass==null?(objectClass = loadClassOrFail("java.lang.Object")):objectClass));     
      generator.unbox(args[i]);
      // The offset from ISTORE selects the typed store instruction for this argument.
      mv.visitVarInsn(args[i].getOpcodeOffset(54), fieldId); // ISTORE of the argument type
      fieldId += args[i].getSize();
    }
    // Only the original array is left here; every loaded value has already gone to a local.
    generator.pop();
  }
    
  /**
   * Define new class in special cases where it cannot be defined in current rebel classloader.
   * The bytecode is run through the bytecode processors, then processed as a managed class
   * and defined by the rebel classloader of the target classloader.
   * 
   * @param sourceLoader Classloader passed to the bytecode processors.
   * @param targetLoader Classloader whose rebel classloader defines the class.
   * @param targetClassName Name of the class whose bytecode is processed.
   * @param newName Name under which the class is defined.
   * @param bytecode bytecode of the class.
   * @param lastProcessor builder of the class visitor chain used for the transformation.
   * @return new Class instance.
   */
  public static Class defineInstrumentedClass(ClassLoader sourceLoader, ClassLoader targetLoader, String targetClassName, String newName, byte[] bytecode, ProcessorBuilder lastProcessor) {
    
    // apply bytecode processors
    bytecode = SDKIntegrationImpl.runBytecodeProcessors(sourceLoader, targetClassName.replace('.', '/'), bytecode, false);
    // The processors see sourceLoader and the original name, while the class is defined under
    // newName in targetLoader.
    bytecode = BytecodeTransformer.transformManagedClass(bytecode, lastProcessor, targetClassName, sourceLoader);
    
    // tell instrumentation to not instrument this
    RebelState.enterInstrument(newName.replace('.', '/'));
    // The finally guarantees that exitInstrument pairs with enterInstrument even when defining
    // fails.
    try {
      // define resulting class in target classloader
      return defineRebelClass2(targetLoader, newName, bytecode, null);
    }
    finally {
      RebelState.exitInstrument(newName.replace('.', '/'));        
    }
  }
  
  public static Class defineRebelClass2(ClassLoader rebelLoader, String className,
      byte[] bytecode, ProtectionDomain rebelDomain) {
    // Every failure, including the rethrown ClassFormatError, passes through AgentLocator.rethrow.
    try {
      try {
        return ClassLoaderRegistry.getRebelClassLoader(rebelLoader).defineRebelClass(className, bytecode, rebelDomain);
      }
      catch (ClassFormatError e) {
        // The rejected bytes are dumped before the error propagates.
        RebelLog.dump("all", bytecode);
        throw e;
      }
    }
    catch (Throwable e) {
      throw AgentLocator.rethrow(e);
    }
  }
  
  /**
   * Transform managed class: the SDK managed class processing is applied,
   * then the class is transformed with the given processor builder.
   * 
   * @param data Initial class bytecode.
   * @param abpl builder of the class visitor chain used for the transformation.
   * @param className Class name which is loaded.
   * @param originalLoader Original classloader for which rebel classloader is created. 
   * @return transformed classfile data.
   */
  public static byte[] transformManagedClass(byte[] data, ProcessorBuilder abpl, String className, ClassLoader originalLoader) {
    byte[] rv = SDKIntegrationImpl.processManagedClass(originalLoader, className.replace('.', '/'), data);
    
    // SDK managed processing runs before the chain sees the bytes. Writer flag 1 and reader flag 4
    // are passed unchanged.
    return transformClassWith(rv, abpl, 1, 4);
  }
  
  /**
   * Transform a given class with writer and reader flags 0.
   * 
   * @param data Initial class bytecode.
   * @param abpl builder of the class visitor chain used for the transformation.
   * @return transformed class file data.
   */
  public static byte[] transformClass(byte[] data, ProcessorBuilder abpl) {
    return transformClassWith(data, abpl, 0, 0);
  }

  /**
   * Transform a given class with writer flags 1 and reader flags 0.
   * 
   * @param data Initial class bytecode.
   * @param abpl builder of the class visitor chain used for the transformation.
   * @return transformed class file data.
   */
  public static byte[] transformClassFlagged(byte[] data, ProcessorBuilder abpl) {
    return transformClassWith(data, abpl, 1, 0);
  }
  
  /**
   * Transform the given class data with the given writer and reader flags.
   * 
   * @param data
   * @param writerFlag
   * @param readerFlag
   * @return transformed class file data.
   */
  public static byte[] transformClassWith(byte[] data, ProcessorBuilder abpl, int writerFlag, int readerFlag) {
    ClassByteReader cr = new ClassByteReader(data);
    BytecodeClassWriter bcw = new BytecodeClassWriter(writerFlag);

    // When bytecode checking is on, the checking sink sits between the chain and the writer. The
    // result is always read from bcw.
    ClassSink linkage = bcw;
    if (ProductInfo.isCheckBytecode()) {
      linkage = new CheckingClassSink(bcw);
    }
    cr.accept(abpl.build(linkage), readerFlag);
    return bcw.toByteArray();
  }

  /**
   * Emit byte code to check the premain call flag.
   * It checks the value of RuntimeInstall.premain_called static and jumps,
   * if it is <code>false</code>.
   * 
   * @param mv visitor where instructions are emitted
   * @param label where to jump if premain call flag is not set
   */
  public static void emitPremainCheck(ClassVisitorChain mv, Label label) {
    // RuntimeInstall is resolved on first use. IFEQ jumps when premain_called is false; true falls
    // through.
    mv.visitFieldInsn(178, DescriptorUtil.getInternalName(runtimeInstallClass==null?(runtimeInstallClass = loadClassOrFail("com.talnolio.javarebel.java4.RuntimeInstall")):runtimeInstallClass), "premain_called", "Z"); // GETSTATIC
    mv.visitJumpInsn(153, label); // IFEQ
  }
  
  /**
   * Resolve the given class, turning a missing class into {@link NoClassDefFoundError}.
   * 
   * @param className
   * @return the loaded class
   */
  static Class loadClassOrFail(String className) {
    // The lazy class caches use this, so a missing class fails the emitting thread with
    // NoClassDefFoundError rather than a checked exception.
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Only the message is kept; the ClassNotFoundException is not attached as the cause.
      throw new NoClassDefFoundError(e.getMessage());
    } 
  }
  
}
