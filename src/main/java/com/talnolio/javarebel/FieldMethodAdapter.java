/*
 * Rewrites chosen methods of java.lang.reflect.Field while their bytecode is visited, sending
 * reflective reads, writes, annotation and modifier lookups to static helpers in FieldAccess and
 * ModifierHelper. visitCode puts a guarded prologue at the start of a method; it calls a helper
 * and returns, and a skipDebug label after that return lets the original body run when a guard
 * branches there. visitInsn puts a helper call before some returns so the helper can adjust the
 * value the original code produced. visitMaxs closes the RebelState enter/exit bracket for traced
 * methods. A BytecodeEmitter over the same downstream visitor loads arguments, boxes, unboxes and
 * returns values, while raw opcodes go through mv.
 */
package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.Set;

/**
 * Rewrites methods of <code>java.lang.reflect.Field</code>.
 * <ul>
 * <li>
 * Replaces:
 * # {@link Field#get(Object)}
 * # {@link Field#set(Object, Object)}
 * # {@link Field#getModifiers()}
 * # {@link Field#getAnnotation(Class)}
 * # {@link Field#getDeclaredAnnotations()}
 * # {@link Field#getGenericSignature()}
 * </li>
 * <li>
 * Tracing:
 * # {@link Field#getGenericInfo()}
 * </li>
 * </ul>
 */
public class FieldMethodAdapter extends DelegatingMethodVisitor implements ClassVisitorHook {
  /**
   * Compared against fixed names in every visit callback to choose a rewrite.
   */
  private String methodName;

  /**
   * JVM descriptor of the visited method; it tells overloads apart and supplies the types for box,
   * unbox and the typed return.
   */
  private String methodDesc;

  /**
   * True when the visited class has an int modifiers field and ProductInfo allows its use. It
   * picks either the field-refreshing getModifiers prologue or the return wrapper in visitInsn.
   */
  private boolean hasModifiersField;


  /**
   * Receives the downstream visitor together with the method's access flags, name and descriptor;
   * used where argument positions or value types depend on the descriptor.
   */
  private BytecodeEmitter methodAdapter;

  /**
   * Start of the protected range for traced methods, placed after the enter call in visitCode.
   */
  private Label startLabel = new Label();
  /**
   * Both the end of the protected range and the start of its handler, placed in visitMaxs after
   * the original code.
   */
  private Label endLabel = new Label();
  /**
   * Method names wrapped in RebelState.enter/exit; filled once in the static block and only read
   * afterwards.
   */
  private static final Set TRACED_METHODS = new HashSet();

  static {
    TRACED_METHODS.add("getGenericInfo");
  }

  /**
   * Helper classes are resolved by loadClass at first use and cached in static fields shared by
   * every adapter.
   */
  static Class fieldHelperClass;
  static Class fieldClass;
  static Class modifierHelperClass;
  static Class traceHelperClass;

  /**
   * super stores the downstream visitor as mv for raw instructions, and BytecodeEmitter gets the
   * same visitor for typed helpers. classReader is asked for an int field named modifiers.
   */
  public FieldMethodAdapter(ClassVisitorChain methodAdapter, int access, String methodName, String methodDesc, ClassBytesWriter classReader) {
    super(methodAdapter);
    this.methodAdapter = new BytecodeEmitter(methodAdapter, access, methodName, methodDesc);
    this.methodName = methodName;
    this.methodDesc = methodDesc;
    hasModifiersField = (classReader.getField("modifiers", "I") != null) && ProductInfo.isModifiersFieldSupported();
  }

  /**
   * Emits a prologue ahead of the original body. Each replacement ends in its own return, followed
   * by skipDebug, so the guards can fall back to the original instructions.
   */
  public void visitCode() {
    super.visitCode();

    // Both get descriptors match; the trailing int of the second form is not loaded, so one helper
    // call fits both.
    if (methodName.equals("get") && (methodDesc.equals("(Ljava/lang/Object;)Ljava/lang/Object;") || methodDesc.equals("(Ljava/lang/Object;I)Ljava/lang/Object;"))) {
      Label skipDebug = new Label();
      BytecodeTransformer.emitPremainCheck(methodAdapter, skipDebug);
      BytecodeTransformer.emitIsActiveCheck(methodAdapter, skipDebug);
      // In this branch the accessibility call comes after the premain and active guards, so it is
      // skipped when they branch; it receives this and the target object from slot 1.
      mv.visitVarInsn(25, 0);
      mv.visitVarInsn(25, 1);
      mv.visitMethodInsn(
          184,
          DescriptorUtil.getInternalName(fieldHelperClass != null ? fieldHelperClass : (fieldHelperClass = loadClass("com.talnolio.javarebel.FieldAccess"))),
          "checkAndSetAccessibility", "(Ljava/lang/reflect/Field;Ljava/lang/Object;)V");
      emitIsVersionedCheck(skipDebug);
      // loadArg(0) pushes the first declared argument, the target object, and ALOAD 0 then pushes
      // this, matching getValue(Object, Field).
      methodAdapter.loadArg(0);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(
          184,
          DescriptorUtil.getInternalName(fieldHelperClass != null ? fieldHelperClass : (fieldHelperClass = loadClass("com.talnolio.javarebel.FieldAccess"))),
          "getValue", "(Ljava/lang/Object;Ljava/lang/reflect/Field;)Ljava/lang/Object;");
      mv.visitInsn(176);
      mv.visitLabel(skipDebug);
    } else if (methodName.equals("getBoolean") || methodName.equals("getByte") || methodName.equals("getChar") || methodName.equals("getShort") || methodName.equals("getInt")
        || methodName.equals("getLong") || methodName.equals("getFloat") || methodName.equals("getDouble")) {
      // The typed getters are matched by name only. Here the accessibility call comes before the
      // guards, so it runs on every call, including calls where the original body takes over.
      mv.visitVarInsn(25, 0);
      mv.visitVarInsn(25, 1);
      mv.visitMethodInsn(
          184,
          DescriptorUtil.getInternalName(fieldHelperClass != null ? fieldHelperClass : (fieldHelperClass = loadClass("com.talnolio.javarebel.FieldAccess"))),
          "checkAndSetAccessibility", "(Ljava/lang/reflect/Field;Ljava/lang/Object;)V");
      Label skipDebug = new Label();
      BytecodeTransformer.emitPremainCheck(methodAdapter, skipDebug);
      BytecodeTransformer.emitIsActiveCheck(methodAdapter, skipDebug);
      emitIsVersionedCheck(skipDebug);
      methodAdapter.loadArg(0);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(
          184,
          DescriptorUtil.getInternalName(fieldHelperClass != null ? fieldHelperClass : (fieldHelperClass = loadClass("com.talnolio.javarebel.FieldAccess"))),
          "getValue", "(Ljava/lang/Object;Ljava/lang/reflect/Field;)Ljava/lang/Object;");
      // getValue returns an Object. For getInt, whose descriptor is (Ljava/lang/Object;)I, the
      // return type is int, so unbox turns the Object into an int and returnValue returns it as
      // that type.
      methodAdapter.unbox(DescriptorUtil.getReturnType(methodDesc));
      methodAdapter.returnValue();
      mv.visitLabel(skipDebug);
    } else if (methodName.equals("set") && (methodDesc.equals("(Ljava/lang/Object;Ljava/lang/Object;)V") || methodDesc.equals("(Ljava/lang/Object;Ljava/lang/Object;I)V"))) {
      // After the guards, the target, the new value and this are pushed to match setValue(Object,
      // Object, Field), and RETURN (177) ends the void method.
      mv.visitVarInsn(25, 0);
      mv.visitVarInsn(25, 1);
      mv.visitMethodInsn(
          184,
          DescriptorUtil.getInternalName(fieldHelperClass != null ? fieldHelperClass : (fieldHelperClass = loadClass("com.talnolio.javarebel.FieldAccess"))),
          "checkAndSetAccessibility", "(Ljava/lang/reflect/Field;Ljava/lang/Object;)V");
      Label skipDebug = new Label();
      BytecodeTransformer.emitPremainCheck(methodAdapter, skipDebug);
      BytecodeTransformer.emitIsActiveCheck(methodAdapter, skipDebug);
      emitIsVersionedCheck(skipDebug);
      methodAdapter.loadArg(0);
      methodAdapter.loadArg(1);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(
          184,
          DescriptorUtil.getInternalName(fieldHelperClass != null ? fieldHelperClass : (fieldHelperClass = loadClass("com.talnolio.javarebel.FieldAccess"))),
          "setValue", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/reflect/Field;)V");
      mv.visitInsn(177);
      mv.visitLabel(skipDebug);
    } else if (methodName.equals("setBoolean") || methodName.equals("setByte") || methodName.equals("setChar") || methodName.equals("setShort") || methodName.equals("setInt")
        || methodName.equals("setLong") || methodName.equals("setFloat") || methodName.equals("setDouble")) {
      // The typed setters are matched by name and checked for access before the guards, as the
      // typed getters are.
      mv.visitVarInsn(25, 0);
      mv.visitVarInsn(25, 1);
      mv.visitMethodInsn(
          184,
          DescriptorUtil.getInternalName(fieldHelperClass != null ? fieldHelperClass : (fieldHelperClass = loadClass("com.talnolio.javarebel.FieldAccess"))),
          "checkAndSetAccessibility", "(Ljava/lang/reflect/Field;Ljava/lang/Object;)V");
      Label skipDebug = new Label();
      BytecodeTransformer.emitPremainCheck(methodAdapter, skipDebug);
      BytecodeTransformer.emitIsActiveCheck(methodAdapter, skipDebug);
      emitIsVersionedCheck(skipDebug);
      methodAdapter.loadArg(0);
      methodAdapter.loadArg(1);
      // The second parameter is primitive, so box wraps it by its descriptor type. For setLong,
      // (Ljava/lang/Object;J)V gives J, a long that fills two local slots; loadArg(1) is given the
      // argument's index, not a raw slot number.
      methodAdapter.box(DescriptorUtil.getArgumentTypes(methodDesc)[1]);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(
          184,
          DescriptorUtil.getInternalName(fieldHelperClass != null ? fieldHelperClass : (fieldHelperClass = loadClass("com.talnolio.javarebel.FieldAccess"))),
          "setValue", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/reflect/Field;)V");
      // RETURN (177) ends the void setter once setValue has stored the boxed value.
      mv.visitInsn(177);
      mv.visitLabel(skipDebug);
    } else if (methodName.equals("getAnnotation")) {
      // Matched by name alone; this and the requested annotation class in slot 1 are passed, and
      // the helper's result is returned.
      Label skipDebug = new Label();
      BytecodeTransformer.emitPremainCheck(methodAdapter, skipDebug);
      BytecodeTransformer.emitIsActiveCheck(methodAdapter, skipDebug);
      mv.visitVarInsn(25, 0);
      mv.visitVarInsn(25, 1);
      mv.visitMethodInsn(
          184,
          DescriptorUtil.getInternalName(fieldHelperClass != null ? fieldHelperClass : (fieldHelperClass = loadClass("com.talnolio.javarebel.FieldAccess"))),
          "getAnnotation", "(Ljava/lang/reflect/Field;Ljava/lang/Class;)Ljava/lang/annotation/Annotation;");
      mv.visitInsn(176);
      mv.visitLabel(skipDebug);
    } else if (methodName.equals("getDeclaredAnnotations")) {
      // Only this is passed; the helper's array replaces the original body's result.
      Label skipDebug = new Label();
      BytecodeTransformer.emitPremainCheck(methodAdapter, skipDebug);
      BytecodeTransformer.emitIsActiveCheck(methodAdapter, skipDebug);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(
          184,
          DescriptorUtil.getInternalName(fieldHelperClass != null ? fieldHelperClass : (fieldHelperClass = loadClass("com.talnolio.javarebel.FieldAccess"))),
          "getDeclaredAnnotations", "(Ljava/lang/reflect/Field;)[Ljava/lang/annotation/Annotation;");
      mv.visitInsn(176);
      mv.visitLabel(skipDebug);
    } else if (methodName.equals("getModifiers") && methodDesc.equals("()I") && hasModifiersField) {
      // The modifiers are read from the field, so refresh the field (and the root's) before returning it
      Label skipDebug = new Label();
      // jumpToEnd, used by the active check and by the update test, skips only the refresh and
      // still returns the converted field value; skipDebug, used only by the premain check, skips
      // the whole prologue.
      Label jumpToEnd = new Label();
      BytecodeTransformer.emitPremainCheck(mv, skipDebug);
      BytecodeTransformer.emitIsActiveCheck(mv, jumpToEnd);
      // GETFIELD (180) reads modifiers, and IFEQ (153) branches to jumpToEnd when
      // modifersNeedUpdate returns false.
      mv.visitVarInsn(25, 0);
      mv.visitFieldInsn(180, DescriptorUtil.getInternalName(fieldClass != null ? fieldClass : (fieldClass = loadClass("java.lang.reflect.Field"))), "modifiers", "I");
      mv.visitMethodInsn(
          184,
          DescriptorUtil.getInternalName(modifierHelperClass != null ? modifierHelperClass : (modifierHelperClass = loadClass("com.talnolio.javarebel.ModifierHelper"))),
          "modifersNeedUpdate", "(I)Z");

      // if the modifiers need no update, then jump to end
      mv.visitJumpInsn(153, jumpToEnd);
      // The first ALOAD 0 is the object for the later PUTFIELD (181). The stack is this,
      // modifiers, this when getRebelModifiers is called, and this, newValue at the store.
      mv.visitVarInsn(25, 0);
      mv.visitVarInsn(25, 0);
      mv.visitFieldInsn(180, DescriptorUtil.getInternalName(fieldClass != null ? fieldClass : (fieldClass = loadClass("java.lang.reflect.Field"))), "modifiers", "I");
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(
          184,
          DescriptorUtil.getInternalName(modifierHelperClass != null ? modifierHelperClass : (modifierHelperClass = loadClass("com.talnolio.javarebel.ModifierHelper"))),
          "getRebelModifiers", "(ILjava/lang/reflect/Field;)I");
      mv.visitFieldInsn(181, DescriptorUtil.getInternalName(fieldClass != null ? fieldClass : (fieldClass = loadClass("java.lang.reflect.Field"))), "modifiers", "I");
      // IFNULL (198) skips the copy when root is null; otherwise root.modifiers gets this object's
      // refreshed value, so both objects agree.
      mv.visitVarInsn(25, 0);
      mv.visitFieldInsn(180, DescriptorUtil.getInternalName(fieldClass != null ? fieldClass : (fieldClass = loadClass("java.lang.reflect.Field"))), "root", "Ljava/lang/reflect/Field;");
      mv.visitJumpInsn(198, jumpToEnd);
      mv.visitVarInsn(25, 0);
      mv.visitFieldInsn(180, DescriptorUtil.getInternalName(fieldClass != null ? fieldClass : (fieldClass = loadClass("java.lang.reflect.Field"))), "root", "Ljava/lang/reflect/Field;");
      mv.visitVarInsn(25, 0);
      mv.visitFieldInsn(180, DescriptorUtil.getInternalName(fieldClass != null ? fieldClass : (fieldClass = loadClass("java.lang.reflect.Field"))), "modifiers", "I");
      mv.visitFieldInsn(181, DescriptorUtil.getInternalName(fieldClass != null ? fieldClass : (fieldClass = loadClass("java.lang.reflect.Field"))), "modifiers", "I");
      // All paths except the premain branch meet here; the stored value passes through
      // getRealModifiers and is returned with IRETURN (172).
      mv.visitLabel(jumpToEnd);
      mv.visitVarInsn(25, 0);
      mv.visitFieldInsn(180, DescriptorUtil.getInternalName(fieldClass != null ? fieldClass : (fieldClass = loadClass("java.lang.reflect.Field"))), "modifiers", "I");
      mv.visitMethodInsn(
          184,
          DescriptorUtil.getInternalName(modifierHelperClass != null ? modifierHelperClass : (modifierHelperClass = loadClass("com.talnolio.javarebel.ModifierHelper"))),
          "getRealModifiers", "(I)I");
      mv.visitInsn(172);
      // Only the premain check branches here, and then the original getModifiers body runs
      // unchanged.
      mv.visitLabel(skipDebug);
    } else if (TRACED_METHODS.contains(methodName)) {
      // The exit calls that pair with this enter are added before ARETURN in visitInsn and in the
      // handler added by visitMaxs.
      mv.visitMethodInsn(184,
          DescriptorUtil.getInternalName(traceHelperClass != null ? traceHelperClass : (traceHelperClass = loadClass("com.talnolio.javarebel.RebelState"))), "enter", "()V");
      mv.visitLabel(startLabel);
    }
  }

  /**
   * Runs for each zero-operand instruction. For the matched methods it adds code just before the
   * return, so the value the original body left on the stack becomes the first helper argument. A
   * guard branch to skipDebug leaves that value as it was, and the opcode itself is forwarded in
   * every case.
   */
  public void visitInsn(int opcode) {
    if (opcode == 176 && methodName.equals("getDeclaringClass") && methodDesc.equals("()Ljava/lang/Class;")) {
      Label skipDebug = new Label();
      BytecodeTransformer.emitPremainCheck(methodAdapter, skipDebug);
      BytecodeTransformer.emitIsActiveCheck(mv, skipDebug);
      // The stack holds the original Class, then this, matching getDeclaringClass(Class, Field).
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(
          184,
          DescriptorUtil.getInternalName(fieldHelperClass != null ? fieldHelperClass : (fieldHelperClass = loadClass("com.talnolio.javarebel.FieldAccess"))),
          "getDeclaringClass", "(Ljava/lang/Class;Ljava/lang/reflect/Field;)Ljava/lang/Class;");
      mv.visitLabel(skipDebug);
    } else if (opcode == 172 && methodName.equals("getModifiers") && methodDesc.equals("()I") && !hasModifiersField) {
      // Used when no modifiers field exists: the int left by the original body is passed with this
      // to FieldAccess.getModifiers, whose result is returned instead.
      Label skipDebug = new Label();
      BytecodeTransformer.emitPremainCheck(methodAdapter, skipDebug);
      BytecodeTransformer.emitIsActiveCheck(methodAdapter, skipDebug);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(
          184,
          DescriptorUtil.getInternalName(fieldHelperClass != null ? fieldHelperClass : (fieldHelperClass = loadClass("com.talnolio.javarebel.FieldAccess"))),
          "getModifiers", "(ILjava/lang/reflect/Field;)I");
      mv.visitJumpInsn(167, skipDebug);
      mv.visitLabel(skipDebug);
    }
    // A separate if, not an else-if; the branches above need other method names, so for any one
    // method only one of the two chains can add code.
    if (opcode == 176 && methodName.equals("getGenericType") && methodDesc.equals("()Ljava/lang/reflect/Type;")) {
      Label skipDebug = new Label();
      BytecodeTransformer.emitPremainCheck(methodAdapter, skipDebug);
      BytecodeTransformer.emitIsActiveCheck(mv, skipDebug);
      // The Type from the original body is passed with this, and the helper's Type is returned
      // instead.
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(
          184,
          DescriptorUtil.getInternalName(fieldHelperClass != null ? fieldHelperClass : (fieldHelperClass = loadClass("com.talnolio.javarebel.FieldAccess"))),
          "getGenericType", "(Ljava/lang/reflect/Type;Ljava/lang/reflect/Field;)Ljava/lang/reflect/Type;");
      mv.visitLabel(skipDebug);
    } else if (ProductInfo.isGenericSignatureSupported() && opcode == 176 && methodName.equals("getGenericSignature") && methodDesc.equals("()Ljava/lang/String;")) {
      // Applies only when ProductInfo allows generic signatures; only the premain check guards it,
      // with no active check.
      Label skipDebug = new Label();
      BytecodeTransformer.emitPremainCheck(mv, skipDebug);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(
          184,
          DescriptorUtil.getInternalName(fieldHelperClass != null ? fieldHelperClass : (fieldHelperClass = loadClass("com.talnolio.javarebel.FieldAccess"))),
          "getGenericSignature", "(Ljava/lang/String;Ljava/lang/reflect/Field;)Ljava/lang/String;");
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
   * Adds the handler after the original code and before the maxs are passed on. The handler calls
   * exit and rethrows the caught exception with ATHROW (191), so enter and exit stay paired when
   * an exception leaves the method.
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
   * Emits isVersioned(this) and then IFEQ (153), so control jumps to jumpTo when the helper
   * returns false and falls into the replacement when it returns true.
   */
  private void emitIsVersionedCheck(Label jumpTo) {
    mv.visitVarInsn(25, 0);
    mv.visitMethodInsn(
        184,
        DescriptorUtil.getInternalName(fieldHelperClass != null ? fieldHelperClass : (fieldHelperClass = loadClass("com.talnolio.javarebel.FieldAccess"))),
        "isVersioned", "(Ljava/lang/reflect/Field;)Z");
    mv.visitJumpInsn(153, jumpTo);
  }

  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the lazy cache
   * expressions that call it need no try block.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
