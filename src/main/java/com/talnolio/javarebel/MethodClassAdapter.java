package com.talnolio.javarebel;

/**
 * Rewrites methods of <code>java.lang.reflect.Method</code> so that a method of a versioned class
 * (a reloaded method, see MethodLookup) looks like a method of the class it belongs to:
 * invoke, getDeclaringClass, getName and getParameterTypes go through MethodLookup, and
 * getModifiers reports the modifiers of the current version. invoke checks the caller's access
 * first; annotations, exception types, generic types, toString, equals and hashCode come from
 * the MethodLookup helpers of the same name, and getParameterCount counts getParameterTypes().
 * Each change is skipped before premain and while the reflection monitor is active.
 */
public class MethodClassAdapter extends ClassFilterVisitor {
  private static final String LOOKUP = "com/talnolio/javarebel/MethodLookup";
  private static final String METHOD_DESC = "Ljava/lang/reflect/Method;";

  public MethodClassAdapter(ClassSink cv) {
    super(cv);
  }

  public ClassVisitorChain visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    ClassVisitorChain mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (mv == null)
      return null;
    if (name.equals("invoke") && desc.equals("(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;"))
      return new InvokeAdapter(mv, "invoke", "(" + METHOD_DESC + "Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
    if (name.equals("getAnnotation") && desc.equals("(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;")
        || name.equals("getDeclaredAnnotations") && desc.equals("()[Ljava/lang/annotation/Annotation;")
        || name.equals("getParameterAnnotations") && desc.equals("()[[Ljava/lang/annotation/Annotation;")
        || name.equals("getExceptionTypes") && desc.equals("()[Ljava/lang/Class;")
        || name.equals("toString") && desc.equals("()Ljava/lang/String;")
        || name.equals("equals") && desc.equals("(Ljava/lang/Object;)Z")
        || name.equals("hashCode") && desc.equals("()I"))
      return new InvokeAdapter(mv, name, "(" + METHOD_DESC + desc.substring(1));
    if (name.equals("getTypeParameters") && desc.equals("()[Ljava/lang/reflect/TypeVariable;"))
      return new ReturnAdapter(mv, false, "getTypeParameters", "([Ljava/lang/reflect/TypeVariable;" + METHOD_DESC + ")[Ljava/lang/reflect/TypeVariable;");
    if (name.equals("getGenericParameterTypes") && desc.equals("()[Ljava/lang/reflect/Type;"))
      return new ReturnAdapter(mv, false, "getGenericParameterTypes", "([Ljava/lang/reflect/Type;" + METHOD_DESC + ")[Ljava/lang/reflect/Type;");
    if (name.equals("getParameterCount") && desc.equals("()I"))
      return new DelegatingMethodVisitor(mv) {
        public void visitFieldInsn(int opcode, String owner, String field, String fieldDesc) {
          if (field.equals("parameterTypes"))
            mv.visitMethodInsn(182, owner, "getParameterTypes", "()" + fieldDesc); // INVOKEVIRTUAL
          else
            super.visitFieldInsn(opcode, owner, field, fieldDesc);
        }
      };
    if (name.equals("getModifiers") && desc.equals("()I"))
      return new ReturnAdapter(mv, false, "getModifiers", "(" + METHOD_DESC + ")I");
    if (name.equals("getDeclaringClass") && desc.equals("()Ljava/lang/Class;"))
      return new ReturnAdapter(mv, true, "getDeclaringClass", "(Ljava/lang/Class;" + METHOD_DESC + ")Ljava/lang/Class;");
    if (name.equals("getName") && desc.equals("()Ljava/lang/String;"))
      return new ReturnAdapter(mv, true, "getName", "(Ljava/lang/String;" + METHOD_DESC + ")Ljava/lang/String;");
    if (name.equals("getParameterTypes") && desc.equals("()[Ljava/lang/Class;"))
      return new ReturnAdapter(mv, true, "getParameterTypes", "([Ljava/lang/Class;" + METHOD_DESC + ")[Ljava/lang/Class;");
    return mv;
  }

  /**
   * The method returns the MethodLookup helper of the same name called with this and its
   * arguments. invoke(target, args) first runs MethodLookup.checkAndSetAccessibility(this,
   * target), and becomes MethodLookup.invoke(this, target, args) for a versioned method only.
   */
  static class InvokeAdapter extends DelegatingMethodVisitor {
    private final String helper;
    private final String helperDesc;

    InvokeAdapter(ClassVisitorChain mv, String helper, String helperDesc) {
      super(mv);
      this.helper = helper;
      this.helperDesc = helperDesc;
    }

    public void instrumentCall() {
      Label skip = new Label();
      BytecodeTransformer.emitPremainCheck(mv, skip);
      BytecodeTransformer.emitIsActiveCheck(mv, skip);
      if (helper.equals("invoke")) {
        mv.visitVarInsn(25, 0);
        mv.visitVarInsn(25, 1);
        mv.visitMethodInsn(184, LOOKUP, "checkAndSetAccessibility", "(" + METHOD_DESC + "Ljava/lang/Object;)V");
        mv.visitVarInsn(25, 0);
        mv.visitMethodInsn(184, LOOKUP, "isVersioned", "(" + METHOD_DESC + ")Z");
        mv.visitJumpInsn(153, skip); // IFEQ
      }
      for (int i = 0; i < DescriptorUtil.getArgumentTypes(helperDesc).length; i++)
        mv.visitVarInsn(25, i);
      mv.visitMethodInsn(184, LOOKUP, helper, helperDesc);
      mv.visitInsn(helperDesc.endsWith(")I") || helperDesc.endsWith(")Z") ? 172 : 176); // IRETURN, ARETURN
      mv.visitLabel(skip);
    }
  }

  /**
   * The value about to be returned is replaced by the MethodLookup helper of the same name:
   * helper(value, this), for a versioned method only when versionedOnly, or helper(this) where
   * the helper takes the method alone.
   */
  static class ReturnAdapter extends DelegatingMethodVisitor {
    private final boolean versionedOnly;
    private final String helper;
    private final String helperDesc;

    ReturnAdapter(ClassVisitorChain mv, boolean versionedOnly, String helper, String helperDesc) {
      super(mv);
      this.versionedOnly = versionedOnly;
      this.helper = helper;
      this.helperDesc = helperDesc;
    }

    public void instrumentReturn(int opcode) {
      if (opcode == 191) // ATHROW
        return;
      Label skip = new Label();
      BytecodeTransformer.emitPremainCheck(mv, skip);
      BytecodeTransformer.emitIsActiveCheck(mv, skip);
      if (versionedOnly) {
        mv.visitVarInsn(25, 0);
        mv.visitMethodInsn(184, LOOKUP, "isVersioned", "(" + METHOD_DESC + ")Z");
        mv.visitJumpInsn(153, skip); // IFEQ
      }
      if (helperDesc.startsWith("(" + METHOD_DESC))
        mv.visitInsn(87); // POP
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, LOOKUP, helper, helperDesc);
      mv.visitLabel(skip);
    }
  }
}
