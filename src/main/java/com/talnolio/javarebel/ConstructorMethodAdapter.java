/*
 * Rewrites chosen methods of java.lang.reflect.Constructor while their bytecode is visited, so
 * reflective calls go to static helpers in ConstructorCacheRegistry and ModifierHelper. visitCode
 * puts a guarded prologue at the start of a method; the prologue calls a helper and returns its
 * result. A skipDebug label follows that return, and the original body runs from there when a
 * guard branches to it. visitInsn puts a helper call before some returns, so the helper can adjust
 * the value the original body computed. visitMaxs closes the RebelState enter/exit bracket for the
 * names in TRACED_METHODS. The name and descriptor passed to the constructor pick the rewrite, and
 * every adapter instance shares the cached helper Class fields.
 */
package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.Set;

/**
 * Rewrites methods of <code>java.lang.reflect.Constructor</code>.
 * <ul>
 * <li>
 * Replaces:
 * # {@link java.lang.reflect.Constructor#getDeclaringClass()}
 * # {@link java.lang.reflect.Constructor#getModifiers()}
 * </li>
 * <li>Tracing:
 * # {@link java.lang.reflect.Constructor#getGenericInfo()}
 * </li>
 * </ul>
 *
 */
public class ConstructorMethodAdapter extends DelegatingMethodVisitor implements ClassVisitorHook {
  /**
   * Compared against fixed names in every visit callback to decide which rewrite, if any, applies.
   */
  private String methodName;

  private String methodDesc;

  /**
   * True when the visited class declares an int field named modifiers and ProductInfo allows its
   * use. It chooses between the field-refreshing getModifiers prologue in visitCode and the return
   * wrapper in visitInsn; because the two conditions are opposite, at most one applies.
   */
  private boolean hasModifiersField;

  /**
   * Start of the protected range for traced methods; visitCode places it right after the enter
   * call, so enter itself is outside the range.
   */
  private Label startLabel = new Label();
  /**
   * Serves as both the exclusive end of the protected range and the start of its handler, placed
   * in visitMaxs after all original code.
   */
  private Label endLabel = new Label();
  /**
   * Method names wrapped in RebelState.enter/exit; filled in the static block and only read by the
   * visit callbacks.
   */
  private static final Set TRACED_METHODS = new HashSet();

  static {
    TRACED_METHODS.add("getGenericInfo");
  }

  /**
   * Helper classes are resolved by loadClass at first use and cached in static fields, so every
   * adapter instance reuses the same Class objects.
   */
  static Class constructorHelperClass;
  static Class constructorClass;
  static Class modifierHelperClass;
  static Class traceHelperClass;

  /**
   * Looks up the modifiers field once when the adapter is built, so the callbacks can test a plain
   * boolean; classReader is asked for an int field named modifiers.
   */
  public ConstructorMethodAdapter(ClassVisitorChain methodVisitor, String methodName, String methodDesc, ClassBytesWriter classReader) {
    super(methodVisitor);
    this.methodName = methodName;
    this.methodDesc = methodDesc;
    hasModifiersField = (classReader.getField("modifiers", "I") != null) && ProductInfo.isModifiersFieldSupported();
  }

  /**
   * Emits code ahead of the original body. Each replacement ends with its own return, and
   * skipDebug is visited right after it, so the original instructions that follow stay reachable
   * through the guard branches.
   */
  public void visitCode() {
    // The inserted prologue follows the delegated visitCode, so it becomes the first code of the
    // method.
    super.visitCode();

    // Both newInstance descriptors match; the second has a trailing int, but only slot 0 (this)
    // and slot 1 (the Object[] arguments) are loaded, so the same helper call fits both.
    if (methodName.equals("newInstance")
        && (methodDesc.equals("([Ljava/lang/Object;)Ljava/lang/Object;") || methodDesc.equals("([Ljava/lang/Object;I)Ljava/lang/Object;"))) {
      // ALOAD (25) 0 pushes this; the accessibility call comes before every guard, so it runs even
      // when control later falls back to the original body.
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(
          184,
          DescriptorUtil.getInternalName(constructorHelperClass != null ? constructorHelperClass : (constructorHelperClass = loadClass("com.talnolio.javarebel.ConstructorCacheRegistry"))),
          "checkAndSetAccessibility", "(Ljava/lang/reflect/Constructor;)V");
      Label skipDebug = new Label();

      // The premain, active and versioned checks all target skipDebug; emitIsVersionedCheck
      // branches when isVersioned returns false, so such constructors keep their own newInstance
      // code.
      BytecodeTransformer.emitPremainCheck(mv, skipDebug);
      BytecodeTransformer.emitIsActiveCheck(mv, skipDebug);
      emitIsVersionedCheck(skipDebug);
      // Pushes this and the argument array for the static newInstance helper, whose Object result
      // is returned directly by ARETURN (176).
      mv.visitVarInsn(25, 0);
      mv.visitVarInsn(25, 1);
      mv.visitMethodInsn(
          184,
          DescriptorUtil.getInternalName(constructorHelperClass != null ? constructorHelperClass : (constructorHelperClass = loadClass("com.talnolio.javarebel.ConstructorCacheRegistry"))),
          "newInstance", "(Ljava/lang/reflect/Constructor;[Ljava/lang/Object;)Ljava/lang/Object;");
      mv.visitInsn(176);
      mv.visitLabel(skipDebug);
    } else if (methodName.equals("getAnnotation")) {
      Label skipDebug = new Label();
      BytecodeTransformer.emitPremainCheck(mv, skipDebug);
      BytecodeTransformer.emitIsActiveCheck(mv, skipDebug);
      mv.visitVarInsn(25, 0);
      mv.visitVarInsn(25, 1);
      mv.visitMethodInsn(
          184,
          DescriptorUtil.getInternalName(constructorHelperClass != null ? constructorHelperClass : (constructorHelperClass = loadClass("com.talnolio.javarebel.ConstructorCacheRegistry"))),
          "getAnnotation", "(Ljava/lang/reflect/Constructor;Ljava/lang/Class;)Ljava/lang/annotation/Annotation;");
      mv.visitInsn(176);
      mv.visitLabel(skipDebug);
    } else if (methodName.equals("getDeclaredAnnotations")) {
      // Only this is passed; the helper's annotation array is returned in place of the original
      // body's result.
      Label skipDebug = new Label();
      BytecodeTransformer.emitPremainCheck(mv, skipDebug);
      BytecodeTransformer.emitIsActiveCheck(mv, skipDebug);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(
          184,
          DescriptorUtil.getInternalName(constructorHelperClass != null ? constructorHelperClass : (constructorHelperClass = loadClass("com.talnolio.javarebel.ConstructorCacheRegistry"))),
          "getDeclaredAnnotations", "(Ljava/lang/reflect/Constructor;)[Ljava/lang/annotation/Annotation;");
      mv.visitInsn(176);
      mv.visitLabel(skipDebug);
    } else if (methodName.equals("getParameterAnnotations")) {
      // Same pattern as getDeclaredAnnotations, but the helper returns an array of arrays, one per
      // parameter.
      Label skipDebug = new Label();
      BytecodeTransformer.emitPremainCheck(mv, skipDebug);
      BytecodeTransformer.emitIsActiveCheck(mv, skipDebug);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(
          184,
          DescriptorUtil.getInternalName(constructorHelperClass != null ? constructorHelperClass : (constructorHelperClass = loadClass("com.talnolio.javarebel.ConstructorCacheRegistry"))),
          "getParameterAnnotations", "(Ljava/lang/reflect/Constructor;)[[Ljava/lang/annotation/Annotation;");
      mv.visitInsn(176);
      mv.visitLabel(skipDebug);
    } else if (methodName.equals("getModifiers") && methodDesc.equals("()I") && hasModifiersField) {
      // The modifiers are read from the field, so refresh the field (and the root's) before returning it
      Label skipDebug = new Label();
      // jumpToEnd skips only the refresh and still reads and converts the field, while skipDebug,
      // used here only by the premain check, skips the whole prologue.
      Label jumpToEnd = new Label();
      BytecodeTransformer.emitPremainCheck(mv, skipDebug);
      BytecodeTransformer.emitIsActiveCheck(mv, jumpToEnd);
      // GETFIELD (180) reads the int modifiers; IFEQ (153) on modifersNeedUpdate's result branches
      // to jumpToEnd when it is false.
      mv.visitVarInsn(25, 0);
      mv.visitFieldInsn(180, DescriptorUtil.getInternalName(constructorClass != null ? constructorClass : (constructorClass = loadClass("java.lang.reflect.Constructor"))), "modifiers", "I");
      mv.visitMethodInsn(
          184,
          DescriptorUtil.getInternalName(modifierHelperClass != null ? modifierHelperClass : (modifierHelperClass = loadClass("com.talnolio.javarebel.ModifierHelper"))),
          "modifersNeedUpdate", "(I)Z");

      // if the modifiers need no update, then jump to end
      mv.visitJumpInsn(153, jumpToEnd);
      // Two ALOAD 0 are pushed: the lower one is the object for the later PUTFIELD (181), the
      // upper one feeds GETFIELD. The stack is this, modifiers, this when getRebelModifiers is
      // called, and this, newValue at the store.
      mv.visitVarInsn(25, 0);
      mv.visitVarInsn(25, 0);
      mv.visitFieldInsn(180, DescriptorUtil.getInternalName(constructorClass != null ? constructorClass : (constructorClass = loadClass("java.lang.reflect.Constructor"))), "modifiers", "I");
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(
          184,
          DescriptorUtil.getInternalName(modifierHelperClass != null ? modifierHelperClass : (modifierHelperClass = loadClass("com.talnolio.javarebel.ModifierHelper"))),
          "getRebelModifiers", "(ILjava/lang/reflect/Constructor;)I");
      mv.visitFieldInsn(181, DescriptorUtil.getInternalName(constructorClass != null ? constructorClass : (constructorClass = loadClass("java.lang.reflect.Constructor"))), "modifiers", "I");
      // IFNULL (198) skips the copy when root is null; otherwise root.modifiers is set to
      // this.modifiers so the root object holds the same refreshed value.
      mv.visitVarInsn(25, 0);
      mv.visitFieldInsn(180, DescriptorUtil.getInternalName(constructorClass != null ? constructorClass : (constructorClass = loadClass("java.lang.reflect.Constructor"))), "root", "Ljava/lang/reflect/Constructor;");
      mv.visitJumpInsn(198, jumpToEnd);
      mv.visitVarInsn(25, 0);
      mv.visitFieldInsn(180, DescriptorUtil.getInternalName(constructorClass != null ? constructorClass : (constructorClass = loadClass("java.lang.reflect.Constructor"))), "root", "Ljava/lang/reflect/Constructor;");
      mv.visitVarInsn(25, 0);
      mv.visitFieldInsn(180, DescriptorUtil.getInternalName(constructorClass != null ? constructorClass : (constructorClass = loadClass("java.lang.reflect.Constructor"))), "modifiers", "I");
      mv.visitFieldInsn(181, DescriptorUtil.getInternalName(constructorClass != null ? constructorClass : (constructorClass = loadClass("java.lang.reflect.Constructor"))), "modifiers", "I");
      // Every path through the prologue except the premain branch reaches this point; the stored
      // value passes through getRealModifiers and is returned with IRETURN (172).
      mv.visitLabel(jumpToEnd);
      mv.visitVarInsn(25, 0);
      mv.visitFieldInsn(180, DescriptorUtil.getInternalName(constructorClass != null ? constructorClass : (constructorClass = loadClass("java.lang.reflect.Constructor"))), "modifiers", "I");
      mv.visitMethodInsn(
          184,
          DescriptorUtil.getInternalName(modifierHelperClass != null ? modifierHelperClass : (modifierHelperClass = loadClass("com.talnolio.javarebel.ModifierHelper"))),
          "getRealModifiers", "(I)I");
      mv.visitInsn(172);
      // Only the premain check branches here, and then the original getModifiers body runs
      // unchanged.
      mv.visitLabel(skipDebug);
    } else if (methodName.equals("getExceptionTypes")) {
      // Matched by name alone; only this is passed and the helper's Class array is returned.
      Label skipDebug = new Label();
      BytecodeTransformer.emitPremainCheck(mv, skipDebug);
      BytecodeTransformer.emitIsActiveCheck(mv, skipDebug);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(
          184,
          DescriptorUtil.getInternalName(constructorHelperClass != null ? constructorHelperClass : (constructorHelperClass = loadClass("com.talnolio.javarebel.ConstructorCacheRegistry"))),
          "getExceptionTypes", "(Ljava/lang/reflect/Constructor;)[Ljava/lang/Class;");
      mv.visitInsn(176);
      mv.visitLabel(skipDebug);
    } else if (TRACED_METHODS.contains(methodName)) {
      // The exit calls that pair with this enter are added before each ARETURN in visitInsn and in
      // the handler added by visitMaxs.
      mv.visitMethodInsn(184,
          DescriptorUtil.getInternalName(traceHelperClass != null ? traceHelperClass : (traceHelperClass = loadClass("com.talnolio.javarebel.RebelState"))), "enter", "()V");
      mv.visitLabel(startLabel);
    }
  }

  /**
   * Runs for each zero-operand instruction. For the matched methods it adds code before the
   * return, so the value left on the stack by the original body becomes the helper's first
   * argument. When a guard branches to skipDebug, that value is returned unchanged, and the
   * original opcode is forwarded in every case.
   */
  public void visitInsn(int opcode) {
    if (opcode == 176 && methodName.equals("getDeclaringClass") && methodDesc.equals("()Ljava/lang/Class;")) {
      Label skipDebug = new Label();
      BytecodeTransformer.emitPremainCheck(mv, skipDebug);
      BytecodeTransformer.emitIsActiveCheck(mv, skipDebug);
      // The stack is now the original Class and this, matching getDeclaringClass(Class,
      // Constructor), whose result replaces the value being returned.
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(
          184,
          DescriptorUtil.getInternalName(constructorHelperClass != null ? constructorHelperClass : (constructorHelperClass = loadClass("com.talnolio.javarebel.ConstructorCacheRegistry"))),
          "getDeclaringClass", "(Ljava/lang/Class;Ljava/lang/reflect/Constructor;)Ljava/lang/Class;");
      mv.visitLabel(skipDebug);
    } else if (opcode == 172 && methodName.equals("getModifiers") && methodDesc.equals("()I") && !hasModifiersField) {
      // Used when no modifiers field exists, as the complement of the visitCode branch; IRETURN
      // (172) identifies the int result.
      Label skipDebug = new Label();
      BytecodeTransformer.emitPremainCheck(mv, skipDebug);
      BytecodeTransformer.emitIsActiveCheck(mv, skipDebug);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(
          184,
          DescriptorUtil.getInternalName(constructorHelperClass != null ? constructorHelperClass : (constructorHelperClass = loadClass("com.talnolio.javarebel.ConstructorCacheRegistry"))),
          "getModifiers", "(ILjava/lang/reflect/Constructor;)I");
      mv.visitLabel(skipDebug);
    } else if (opcode == 176 && methodName.equals("getGenericParameterTypes") && methodDesc.equals("()[Ljava/lang/reflect/Type;")) {
      // The Type array from the original body is passed with this, and the helper's array takes
      // its place before the return.
      Label skipDebug = new Label();
      BytecodeTransformer.emitPremainCheck(mv, skipDebug);
      BytecodeTransformer.emitIsActiveCheck(mv, skipDebug);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(
          184,
          DescriptorUtil.getInternalName(constructorHelperClass != null ? constructorHelperClass : (constructorHelperClass = loadClass("com.talnolio.javarebel.ConstructorCacheRegistry"))),
          "getGenericParameterTypes", "([Ljava/lang/reflect/Type;Ljava/lang/reflect/Constructor;)[Ljava/lang/reflect/Type;");
      mv.visitLabel(skipDebug);
    } else if (opcode == 176 && methodName.equals("getTypeParameters") && methodDesc.equals("()[Ljava/lang/reflect/TypeVariable;")) {
      Label skipDebug = new Label();
      BytecodeTransformer.emitPremainCheck(mv, skipDebug);
      BytecodeTransformer.emitIsActiveCheck(mv, skipDebug);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(
          184,
          DescriptorUtil.getInternalName(constructorHelperClass != null ? constructorHelperClass : (constructorHelperClass = loadClass("com.talnolio.javarebel.ConstructorCacheRegistry"))),
          "getTypeParameters",
          "([Ljava/lang/reflect/TypeVariable;Ljava/lang/reflect/Constructor;)[Ljava/lang/reflect/TypeVariable;");
      mv.visitLabel(skipDebug);
    } else if (ProductInfo.isGenericSignatureSupported() && opcode == 176 && methodName.equals("getSignature") && methodDesc.equals("()Ljava/lang/String;")) {
      // Applies only when ProductInfo allows generic signatures; only the premain check guards it,
      // without the active check.
      Label skipDebug = new Label();
      BytecodeTransformer.emitPremainCheck(mv, skipDebug);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(
          184,
          DescriptorUtil.getInternalName(constructorHelperClass != null ? constructorHelperClass : (constructorHelperClass = loadClass("com.talnolio.javarebel.ConstructorCacheRegistry"))),
          "getGenericSignature", "(Ljava/lang/String;Ljava/lang/reflect/Constructor;)Ljava/lang/String;");
      mv.visitLabel(skipDebug);
    } else if (opcode == 176 && TRACED_METHODS.contains(methodName)) {
      // Calling exit before each ARETURN of a traced method balances the enter from visitCode on
      // normal returns.
      mv.visitMethodInsn(184,
          DescriptorUtil.getInternalName(traceHelperClass != null ? traceHelperClass : (traceHelperClass = loadClass("com.talnolio.javarebel.RebelState"))), "exit", "()V");
    }
    super.visitInsn(opcode);
  }

  /**
   * Adds the handler after the last original instruction and before the maxs are passed on. The
   * handler calls exit and rethrows the caught exception with ATHROW (191), so enter and exit stay
   * paired when an exception leaves the method.
   */
  public void visitMaxs(int maxStack, int maxLocals) {
    if (TRACED_METHODS.contains(methodName)) {
      mv.visitLabel(endLabel);
      mv.visitMethodInsn(184,
          DescriptorUtil.getInternalName(traceHelperClass != null ? traceHelperClass : (traceHelperClass = loadClass("com.talnolio.javarebel.RebelState"))), "exit", "()V");
      mv.visitInsn(191);

      // exception table.
      mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
    }
    // The incoming maxStack and maxLocals are passed on unchanged after the handler.
    super.visitMaxs(maxStack, maxLocals);
  }

  /**
   * Emits isVersioned(this) followed by IFEQ (153): control jumps to jumpTo when the helper
   * returns false and falls through into the replacement when it returns true.
   */
  private void emitIsVersionedCheck(Label jumpTo) {
    mv.visitVarInsn(25, 0);
    mv.visitMethodInsn(
        184,
        DescriptorUtil.getInternalName(constructorHelperClass != null ? constructorHelperClass : (constructorHelperClass = loadClass("com.talnolio.javarebel.ConstructorCacheRegistry"))),
        "isVersioned", "(Ljava/lang/reflect/Constructor;)Z");
    mv.visitJumpInsn(153, jumpTo);
  }

  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the lazy cache
   * expressions that call this method need no try block.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
