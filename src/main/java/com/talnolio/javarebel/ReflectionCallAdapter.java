/*
 * Injects bytecode into reflection lookup methods so that their results can come from static
 * helpers. instrumentCall emits a prelude chosen by method name and descriptor. Some lookups
 * return the helper's answer outright; others return it only when it is non-null, and otherwise
 * fall through to the original body. instrumentReturn emits code that runs with the original
 * return value on the stack and hands it, together with the receiver, to a helper whose result is
 * returned instead. Each injected block is guarded by the premain and is-active checks, and some
 * also by emitVersionCheck, any of which can branch past it to the unchanged code.
 */
package com.talnolio.javarebel;

public class ReflectionCallAdapter extends DelegatingMethodVisitor implements
  ClassVisitorHook {

  /**
   * methodName, descriptor and access identify the method being rewritten; every branch below is
   * selected from them.
   */
  private final String methodName;
  private final String descriptor;
  private final int access;
  /**
   * Fixed in the constructor; it picks which of the two getModifiers rewrites instrumentReturn
   * emits.
   */
  private boolean modifiersInstrumented;

  /**
   * Each of these descriptors is accepted together with a variant that adds a trailing int
   * parameter; that int is never loaded or passed to a helper.
   */
  private static String GET_METHOD_DESC = "(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;";
  private static String GET_METHODS_DESC = "()[Ljava/lang/reflect/Method;";
  private static String GET_FIELDS_DESC = "()[Ljava/lang/reflect/Field;";

  /**
   * Helper classes cached across instances and loaded on first use through loadClass.
   * DescriptorUtil.getInternalName turns each one into the owner operand of an INVOKESTATIC.
   * rebelAnnotationsClass also supplies the type-parameter, modifier-monitor and isVersionedClass
   * calls.
   */
  static Class rebelMethodsClass;
  static Class rebelFieldsClass;
  static Class rebelConstructorsClass;
  static Class rebelAnnotationsClass;
  /**
   * Owner of the modifiers field that the getModifiers rewrite reads and writes.
   */
  static Class classClass;
  static Class rebelModifiersClass;

  public ReflectionCallAdapter(ClassVisitorChain cv, int access,
      String methodName, String desc, ClassBytesWriter writer) {
    super(cv);
    this.access = access;
    this.methodName = methodName;
    this.descriptor = desc;
    // True only when the class being written has an int field named modifiers and fast modifiers
    // are enabled. Only then may the emitted code read and write that field directly.
    this.modifiersInstrumented = writer.getField("modifiers", "I") != null
        && ProductInfo.isFastModifiers();
  }

  @Override
  public void instrumentCall() {

    // Called first, so whatever the superclass emits comes before these preludes.
    super.instrumentCall();
    if (methodName.equals("getDeclaredMethod")
        && (descriptor.equals(GET_METHOD_DESC) ||
            descriptor
                .equals("(Ljava/lang/String;[Ljava/lang/Class;I)Ljava/lang/reflect/Method;"))) {

      // Where the original body resumes. The premain and is-active checks are given it as their
      // jump target.
      Label labelSuper = new Label();

      BytecodeTransformer.emitPremainCheck(mv, labelSuper);
      BytecodeTransformer.emitIsActiveCheck(mv, labelSuper);

      // The receiver, the name and the parameter types become the helper's three arguments.
      mv.visitVarInsn(25, 0);
      mv.visitVarInsn(25, 1);
      mv.visitVarInsn(25, 2);
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(rebelMethodsClass == null ? (rebelMethodsClass = loadClass("com.talnolio.javarebel.MethodLookup"))
          : rebelMethodsClass), "getDeclaredMethod",
          "(Ljava/lang/Class;Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;");
      // DUP followed by IFNULL keeps a copy of the result. A non-null result is returned by
      // ARETURN. For null, the jump consumes the copy and POP drops the other, so the original
      // body starts with an empty stack. For example, a helper answer of null for
      // getDeclaredMethod("run") falls back to the normal lookup.
      mv.visitInsn(89);

      Label l04 = new Label();
      mv.visitJumpInsn(198, l04);

      mv.visitInsn(176);

      mv.visitLabel(l04);
      mv.visitInsn(87);

      mv.visitLabel(labelSuper);

    } else if (methodName.equals("getDeclaredField") &&
        (descriptor.equals("(Ljava/lang/String;)Ljava/lang/reflect/Field;") ||
        descriptor
            .equals("(Ljava/lang/String;I)Ljava/lang/reflect/Field;"))) {

      Label labelSuper = new Label();

      BytecodeTransformer.emitPremainCheck(mv, labelSuper);
      BytecodeTransformer.emitIsActiveCheck(mv, labelSuper);

      // Same non-null-or-fall-through pattern as getDeclaredMethod, with only the receiver and the
      // field name passed.
      mv.visitVarInsn(25, 0);
      mv.visitVarInsn(25, 1);
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(rebelFieldsClass == null ? (rebelFieldsClass = loadClass("com.talnolio.javarebel.FieldAccess"))
          : rebelFieldsClass), "getDeclaredField",
          "(Ljava/lang/Class;Ljava/lang/String;)Ljava/lang/reflect/Field;");
      mv.visitInsn(89);

      Label l04 = new Label();
      mv.visitJumpInsn(198, l04);

      mv.visitInsn(176);

      mv.visitLabel(l04);
      mv.visitInsn(87);

      mv.visitLabel(labelSuper);

    } else if (methodName.equals("getDeclaredConstructor")) {

      // Matched by name alone, for any descriptor; local 1 is passed as the Class[] parameter
      // types.
      Label labelSuper = new Label();

      BytecodeTransformer.emitPremainCheck(mv, labelSuper);
      BytecodeTransformer.emitIsActiveCheck(mv, labelSuper);

      mv.visitVarInsn(25, 0);
      mv.visitVarInsn(25, 1);
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(rebelConstructorsClass == null ? (rebelConstructorsClass = loadClass("com.talnolio.javarebel.ConstructorCacheRegistry"))
          : rebelConstructorsClass), "getDeclaredConstructor",
          "(Ljava/lang/Class;[Ljava/lang/Class;)Ljava/lang/reflect/Constructor;");
      mv.visitInsn(89);

      Label l04 = new Label();
      mv.visitJumpInsn(198, l04);

      mv.visitInsn(176);

      mv.visitLabel(l04);
      mv.visitInsn(87);

      mv.visitLabel(labelSuper);

    } else if (methodName.equals("getMethod")
        && (descriptor.equals(GET_METHOD_DESC) ||
            descriptor
                .equals("(Ljava/lang/String;[Ljava/lang/Class;I)Ljava/lang/reflect/Method;"))) {

      Label labelSuper = new Label();

      BytecodeTransformer.emitPremainCheck(mv, labelSuper);
      BytecodeTransformer.emitIsActiveCheck(mv, labelSuper);

      mv.visitVarInsn(25, 0);
      mv.visitVarInsn(25, 1);
      mv.visitVarInsn(25, 2);
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(rebelMethodsClass == null ? (rebelMethodsClass = loadClass("com.talnolio.javarebel.MethodLookup"))
          : rebelMethodsClass), "getMethod",
          "(Ljava/lang/Class;Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;");

      // No null check here: whatever the helper returns, including null, is returned. The original
      // body runs only when a guard branches.
      mv.visitInsn(176);

      mv.visitLabel(labelSuper);

    } else if (methodName.equals("getMethods")
        && (descriptor.equals(GET_METHODS_DESC) ||
            descriptor.equals("(I)[Ljava/lang/reflect/Method;"))) {

      Label labelSuper = new Label();

      BytecodeTransformer.emitPremainCheck(mv, labelSuper);
      BytecodeTransformer.emitIsActiveCheck(mv, labelSuper);

      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(rebelMethodsClass == null ? (rebelMethodsClass = loadClass("com.talnolio.javarebel.MethodLookup"))
          : rebelMethodsClass), "getMethods",
          "(Ljava/lang/Class;)[Ljava/lang/reflect/Method;");

      mv.visitInsn(176);

      mv.visitLabel(labelSuper);

    } else if (methodName.equals("getDeclaredMethods")
        && (descriptor.equals(GET_METHODS_DESC) ||
            descriptor.equals("(I)[Ljava/lang/reflect/Method;"))) {

      Label labelSuper = new Label();
      Label label2 = new Label();
      BytecodeTransformer.emitPremainCheck(mv, labelSuper);
      BytecodeTransformer.emitIsActiveCheck(mv, labelSuper);
      // A versioned class jumps straight to the original body and skips the cached lookup.
      emitVersionCheck(labelSuper);

      mv.visitVarInsn(25, 0);

      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(rebelMethodsClass == null ? (rebelMethodsClass = loadClass("com.talnolio.javarebel.MethodLookup"))
          : rebelMethodsClass), "getCachedDeclaredMethods",
          "(Ljava/lang/Class;)[Ljava/lang/reflect/Method;");

      // A null cache result falls through to the original body. Its ARETURN is then rewritten by
      // instrumentReturn, which passes the array to getDeclaredMethods.
      mv.visitInsn(89);
      mv.visitJumpInsn(198, label2);

      mv.visitInsn(176);

      mv.visitLabel(label2);
      mv.visitInsn(87);

      mv.visitLabel(labelSuper);

    } else if (methodName.equals("getFields")
        && (descriptor.equals(GET_FIELDS_DESC) ||
            descriptor.equals("(I)[Ljava/lang/reflect/Field;"))) {

      Label labelSuper = new Label();

      BytecodeTransformer.emitPremainCheck(mv, labelSuper);
      BytecodeTransformer.emitIsActiveCheck(mv, labelSuper);

      mv.visitVarInsn(25, 0);

      // Unconditional replacement, like getMethods: only a guard branch reaches the original body.
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(rebelFieldsClass == null ? (rebelFieldsClass = loadClass("com.talnolio.javarebel.FieldAccess"))
          : rebelFieldsClass), "getFields",
          "(Ljava/lang/Class;)[Ljava/lang/reflect/Field;");

      mv.visitInsn(176);

      mv.visitLabel(labelSuper);

    } else if (methodName.equals("getDeclaredFields")
        && (descriptor.equals(GET_FIELDS_DESC) ||
            descriptor.equals("(I)[Ljava/lang/reflect/Field;"))) {

      Label labelSuper = new Label();
      Label label2 = new Label();
      BytecodeTransformer.emitPremainCheck(mv, labelSuper);
      BytecodeTransformer.emitIsActiveCheck(mv, labelSuper);
      emitVersionCheck(labelSuper);

      mv.visitVarInsn(25, 0);

      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(rebelFieldsClass == null ? (rebelFieldsClass = loadClass("com.talnolio.javarebel.FieldAccess"))
          : rebelFieldsClass), "getCachedDeclaredFields",
          "(Ljava/lang/Class;)[Ljava/lang/reflect/Field;");

      // Same fallback as getDeclaredMethods: a null from the cache runs the original body, whose
      // return is post-processed in instrumentReturn.
      mv.visitInsn(89);
      mv.visitJumpInsn(198, label2);

      mv.visitInsn(176);

      mv.visitLabel(label2);
      mv.visitInsn(87);

      mv.visitLabel(labelSuper);

    } else if (methodName.equals("getField")
        && (descriptor.equals("(Ljava/lang/String;)Ljava/lang/reflect/Field;") ||
        descriptor
            .equals("(Ljava/lang/String;I)Ljava/lang/reflect/Field;"))) {

      Label labelSuper = new Label();

      BytecodeTransformer.emitPremainCheck(mv, labelSuper);
      BytecodeTransformer.emitIsActiveCheck(mv, labelSuper);

      mv.visitVarInsn(25, 0);
      mv.visitVarInsn(25, 1);
      // The helper's field is returned directly, with no null fallback.
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(rebelFieldsClass == null ? (rebelFieldsClass = loadClass("com.talnolio.javarebel.FieldAccess"))
          : rebelFieldsClass), "getField",
          "(Ljava/lang/Class;Ljava/lang/String;)Ljava/lang/reflect/Field;");

      mv.visitInsn(176);

      mv.visitLabel(labelSuper);

    } else if (methodName.equals("getConstructor")) {

      Label labelSuper = new Label();

      BytecodeTransformer.emitPremainCheck(mv, labelSuper);
      BytecodeTransformer.emitIsActiveCheck(mv, labelSuper);

      mv.visitVarInsn(25, 0);
      mv.visitVarInsn(25, 1);
      // Matched by name only; the helper's Constructor is returned even when it is null.
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(rebelConstructorsClass == null ? (rebelConstructorsClass = loadClass("com.talnolio.javarebel.ConstructorCacheRegistry"))
          : rebelConstructorsClass), "getConstructor",
          "(Ljava/lang/Class;[Ljava/lang/Class;)Ljava/lang/reflect/Constructor;");

      mv.visitInsn(176);

      mv.visitLabel(labelSuper);

    } else if (methodName.equals("getConstructors")) {

      Label labelSuper = new Label();

      BytecodeTransformer.emitPremainCheck(mv, labelSuper);
      BytecodeTransformer.emitIsActiveCheck(mv, labelSuper);

      mv.visitVarInsn(25, 0);
      // The whole getConstructors result comes from the helper whenever the guards pass.
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(rebelConstructorsClass == null ? (rebelConstructorsClass = loadClass("com.talnolio.javarebel.ConstructorCacheRegistry"))
          : rebelConstructorsClass), "getConstructors",
          "(Ljava/lang/Class;)[Ljava/lang/reflect/Constructor;");

      mv.visitInsn(176);

      mv.visitLabel(labelSuper);

    }
  }

  @Override
  public void instrumentReturn(int opcode) {

    // Only ARETURN (176) is handled, so returns of other kinds pass through unchanged.
    if (methodName.equals("getDeclaredMethods")
        && (descriptor.equals(GET_METHODS_DESC) ||
            descriptor.equals("(I)[Ljava/lang/reflect/Method;")) &&
        opcode == 176) {

      // When a guard branches here, the original array stays on the stack and is returned as is.
      Label labelSuper = new Label();

      BytecodeTransformer.emitPremainCheck(mv, labelSuper);
      BytecodeTransformer.emitIsActiveCheck(mv, labelSuper);
      emitVersionCheck(labelSuper);

      // The stack becomes (original array, receiver), matching the helper's descriptor. Its
      // returned array then replaces the original as the value returned.
      mv.visitVarInsn(25, 0);

      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(rebelMethodsClass == null ? (rebelMethodsClass = loadClass("com.talnolio.javarebel.MethodLookup"))
          : rebelMethodsClass), "getDeclaredMethods",
          "([Ljava/lang/reflect/Method;Ljava/lang/Class;)[Ljava/lang/reflect/Method;");

      mv.visitLabel(labelSuper);

    } else if (methodName.equals("getDeclaredFields")
        && (descriptor.equals(GET_FIELDS_DESC) ||
            descriptor.equals("(I)[Ljava/lang/reflect/Field;")) &&
        opcode == 176) {

      Label labelSuper = new Label();

      BytecodeTransformer.emitPremainCheck(mv, labelSuper);
      BytecodeTransformer.emitIsActiveCheck(mv, labelSuper);
      emitVersionCheck(labelSuper);

      mv.visitVarInsn(25, 0);

      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(rebelFieldsClass == null ? (rebelFieldsClass = loadClass("com.talnolio.javarebel.FieldAccess"))
          : rebelFieldsClass), "getDeclaredFields",
          "([Ljava/lang/reflect/Field;Ljava/lang/Class;)[Ljava/lang/reflect/Field;");

      mv.visitLabel(labelSuper);

    } else if (methodName.equals("getDeclaredConstructors")
        && opcode == 176) {

      Label labelSuper = new Label();

      BytecodeTransformer.emitPremainCheck(mv, labelSuper);
      BytecodeTransformer.emitIsActiveCheck(mv, labelSuper);
      emitVersionCheck(labelSuper);

      mv.visitVarInsn(25, 0);

      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(rebelConstructorsClass == null ? (rebelConstructorsClass = loadClass("com.talnolio.javarebel.ConstructorCacheRegistry"))
          : rebelConstructorsClass), "getDeclaredConstructors",
          "([Ljava/lang/reflect/Constructor;Ljava/lang/Class;)[Ljava/lang/reflect/Constructor;");

      mv.visitLabel(labelSuper);

    } else if (methodName.equals("getAnnotation")
        && (descriptor.equals("(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;") ||
        descriptor
            .equals("(Ljava/lang/Class;I)Ljava/lang/annotation/Annotation;")) &&
        opcode == 176) {

      Label labelSuper = new Label();

      BytecodeTransformer.emitPremainCheck(mv, labelSuper);
      BytecodeTransformer.emitIsActiveCheck(mv, labelSuper);
      emitVersionCheck(labelSuper);

      // Pushes the requested annotation type and then the receiver. Together with the returned
      // value already on the stack, this gives (Annotation, Class, Class) in the helper's order.
      mv.visitVarInsn(25, 1);
      mv.visitVarInsn(25, 0);

      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(rebelAnnotationsClass == null ? (rebelAnnotationsClass = loadClass("com.talnolio.javarebel.ReflectionHelper"))
          : rebelAnnotationsClass), "getClassAnnotation",
          "(Ljava/lang/annotation/Annotation;Ljava/lang/Class;Ljava/lang/Class;)Ljava/lang/annotation/Annotation;");

      mv.visitLabel(labelSuper);

    } else if (methodName.equals("getAnnotations")
        && (descriptor.equals("()[Ljava/lang/annotation/Annotation;") ||
        descriptor.equals("(I)[Ljava/lang/annotation/Annotation;"))
        && (opcode == 176)) {

      Label labelSuper = new Label();

      BytecodeTransformer.emitPremainCheck(mv, labelSuper);
      BytecodeTransformer.emitIsActiveCheck(mv, labelSuper);
      emitVersionCheck(labelSuper);

      mv.visitVarInsn(25, 0);

      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(rebelAnnotationsClass == null ? (rebelAnnotationsClass = loadClass("com.talnolio.javarebel.ReflectionHelper"))
          : rebelAnnotationsClass), "getClassAnnotations",
          "([Ljava/lang/annotation/Annotation;Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;");

      mv.visitLabel(labelSuper);

    } else if (methodName.equals("getDeclaredAnnotations")
        && (descriptor.equals("()[Ljava/lang/annotation/Annotation;") ||
        descriptor.equals("(I)[Ljava/lang/annotation/Annotation;")) &&
        (opcode == 176)) {

      Label labelSuper = new Label();

      BytecodeTransformer.emitPremainCheck(mv, labelSuper);
      BytecodeTransformer.emitIsActiveCheck(mv, labelSuper);
      emitVersionCheck(labelSuper);

      mv.visitVarInsn(25, 0);

      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(rebelAnnotationsClass == null ? (rebelAnnotationsClass = loadClass("com.talnolio.javarebel.ReflectionHelper"))
          : rebelAnnotationsClass), "getClassDeclaredAnnotations",
          "([Ljava/lang/annotation/Annotation;Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;");

      mv.visitLabel(labelSuper);

    } else if (methodName.equals("getTypeParameters")
        && (descriptor.equals("()[Ljava/lang/reflect/TypeVariable;") &&
        opcode == 176)) {

      Label labelSuper = new Label();

      BytecodeTransformer.emitPremainCheck(mv, labelSuper);
      BytecodeTransformer.emitIsActiveCheck(mv, labelSuper);
      emitVersionCheck(labelSuper);

      // The original type-variable array and the receiver go to the helper, whose result is
      // returned.
      mv.visitVarInsn(25, 0);

      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(rebelAnnotationsClass == null ? (rebelAnnotationsClass = loadClass("com.talnolio.javarebel.ReflectionHelper"))
          : rebelAnnotationsClass), "getTypeParameters",
          "([Ljava/lang/reflect/TypeVariable;Ljava/lang/Class;)[Ljava/lang/reflect/TypeVariable;");

      mv.visitLabel(labelSuper);

    } else if (ProductInfo.canChangeClassModifiers()
        && (access & 0x100) == 0 // not native
        && methodName.equals("getModifiers") && descriptor.equals("()I")) {

      // Without direct field access, the whole answer comes from getModifiersWithMonitor.
      if (!modifiersInstrumented) {

        Label labelSuper = new Label();

        BytecodeTransformer.emitPremainCheck(mv, labelSuper);
        BytecodeTransformer.emitIsActiveCheck(mv, labelSuper);

        // No opcode check here. The helper's int sits on top of the original value, and IRETURN
        // returns the top one.
        mv.visitVarInsn(25, 0);

        mv.visitMethodInsn(184, DescriptorUtil.getInternalName(rebelAnnotationsClass == null ? (rebelAnnotationsClass = loadClass("com.talnolio.javarebel.ReflectionHelper"))
            : rebelAnnotationsClass), "getModifiersWithMonitor",
            "(Ljava/lang/Class;)I");

        mv.visitInsn(172);

        mv.visitLabel(labelSuper);

      } else {

        // The two guards use different targets. A failed premain check returns the original value,
        // while a failed is-active check only skips the update and still goes through
        // getRealModifiers.
        Label labelSuper = new Label();
        Label label2 = new Label();

        BytecodeTransformer.emitPremainCheck(mv, labelSuper);
        BytecodeTransformer.emitIsActiveCheck(mv, label2);

        // Fix modifiers if necessary
        mv.visitVarInsn(25, 0); // this

        // Reads the stored modifiers to ask modifersNeedUpdate whether they must be rewritten.
        mv.visitFieldInsn(180, DescriptorUtil.getInternalName(classClass == null ? (classClass = loadClass("java.lang.Class"))
            : classClass), "modifiers", "I"); // modifiers

        mv.visitMethodInsn(184, DescriptorUtil.getInternalName(rebelModifiersClass == null ? (rebelModifiersClass = loadClass("com.talnolio.javarebel.ModifierHelper"))
            : rebelModifiersClass), "modifersNeedUpdate", "(I)Z"); // doUpdate

        // IFEQ: a false answer skips the write and goes straight to reading the field.
        mv.visitJumpInsn(153, label2);

        // This receiver stays underneath as the PUTFIELD target while the new value is computed
        // above it.
        mv.visitVarInsn(25, 0);

        mv.visitVarInsn(25, 0);

        mv.visitFieldInsn(180, DescriptorUtil.getInternalName(classClass == null ? (classClass = loadClass("java.lang.Class"))
            : classClass), "modifiers", "I"); // modifiers original

        // getRebelModifiers takes the original int and the class. Its result is written back to
        // the field, so later calls can read the stored value.
        mv.visitVarInsn(25, 0);

        mv.visitMethodInsn(184, DescriptorUtil.getInternalName(rebelModifiersClass == null ? (rebelModifiersClass = loadClass("com.talnolio.javarebel.ModifierHelper"))
            : rebelModifiersClass), "getRebelModifiers", "(ILjava/lang/Class;)I"); // modifiers
                                                                                   // modified

        mv.visitFieldInsn(181, DescriptorUtil.getInternalName(classClass == null ? (classClass = loadClass("java.lang.Class"))
            : classClass), "modifiers", "I");

        // Both paths meet here: the field value, updated or not, is mapped through
        // getRealModifiers and returned.
        mv.visitLabel(label2);

        mv.visitVarInsn(25, 0); // this

        mv.visitFieldInsn(180, DescriptorUtil.getInternalName(classClass == null ? (classClass = loadClass("java.lang.Class"))
            : classClass), "modifiers", "I"); // modifiers

        mv.visitMethodInsn(184, DescriptorUtil.getInternalName(rebelModifiersClass == null ? (rebelModifiersClass = loadClass("com.talnolio.javarebel.ModifierHelper"))
            : rebelModifiersClass), "getRealModifiers", "(I)I");

        mv.visitInsn(172);

        mv.visitLabel(labelSuper);
      }

    }
    // Called after the injected code, so the superclass's return handling comes after it.
    super.instrumentReturn(opcode);
  }

  /**
   * Emits isVersionedClass(receiver). IFNE jumps to the given label when it is true, so versioned
   * classes bypass the helper.
   */
  private void emitVersionCheck(Label labelSuper) {
    mv.visitVarInsn(25, 0);

    mv.visitMethodInsn(184, DescriptorUtil.getInternalName(rebelAnnotationsClass == null ? (rebelAnnotationsClass = loadClass("com.talnolio.javarebel.ReflectionHelper"))
        : rebelAnnotationsClass), "isVersionedClass", "(Ljava/lang/Class;)Z");
    mv.visitJumpInsn(154, labelSuper);
  }

  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError, which the emitting
   * methods can throw undeclared.
   */
  static Class loadClass(String clz) {
    try {
      return Class.forName(clz);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
