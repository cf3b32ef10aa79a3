package com.talnolio.javarebel;

/**
 * Rewrites methods of <code>java.lang.reflect.Method</code> so that a method of a versioned class
 * (a reloaded method, see MethodLookup) looks like a method of the class it belongs to:
 * invoke, getDeclaringClass, getName and getParameterTypes go through MethodLookup, and
 * getModifiers reports the modifiers of the current version. Each change is skipped before
 * premain and while the reflection monitor is active.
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
      return new InvokeAdapter(mv);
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
   * invoke(target, args) of a versioned method becomes MethodLookup.invoke(this, target, args).
   */
  static class InvokeAdapter extends DelegatingMethodVisitor {
    InvokeAdapter(ClassVisitorChain mv) {
      super(mv);
    }

    public void instrumentCall() {
      Label skip = new Label();
      BytecodeTransformer.emitPremainCheck(mv, skip);
      BytecodeTransformer.emitIsActiveCheck(mv, skip);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, LOOKUP, "isVersioned", "(" + METHOD_DESC + ")Z");
      mv.visitJumpInsn(153, skip); // IFEQ
      mv.visitVarInsn(25, 0);
      mv.visitVarInsn(25, 1);
      mv.visitVarInsn(25, 2);
      mv.visitMethodInsn(184, LOOKUP, "invoke", "(" + METHOD_DESC + "Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
      mv.visitInsn(176); // ARETURN
      mv.visitLabel(skip);
    }
  }

  /**
   * The value about to be returned is replaced by the MethodLookup helper of the same name:
   * helper(value, this) for a versioned method when versionedOnly, else helper(this) for every
   * method.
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
      } else {
        mv.visitInsn(87); // POP
      }
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, LOOKUP, helper, helperDesc);
      mv.visitLabel(skip);
    }
  }
}
