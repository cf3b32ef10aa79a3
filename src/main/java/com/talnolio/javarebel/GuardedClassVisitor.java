/*
 * Method visitor that, when enabled is false, drops the original body while keeping the method's
 * metadata, and injects code from two optional hooks. The before hook runs right after visitCode;
 * the after hook and a visitMaxs(0, 0) run when visitEnd arrives. The original visitMaxs is
 * discarded, so the after hook's code lands after the original body.
 */
package com.talnolio.javarebel;

public class GuardedClassVisitor extends DelegatingMethodVisitor {
  
  /**
   * codeVisited tells flushPending whether a body was already started; flushed stops the hooks
   * from running a second time.
   */
  boolean codeVisited = false;
  boolean flushed = false;
  
  private final Callback afterHook;
  private final Callback beforeHook;
  /**
   * When false, the original instructions are dropped, so only the hook output reaches the
   * delegate.
   */
  private final boolean enabled;
  
  public GuardedClassVisitor(ClassVisitorChain mv, boolean enabled, Callback beforeHook, Callback afterHook) {
    super(mv);
    this.enabled = enabled;

    this.beforeHook = beforeHook;
    this.afterHook = afterHook;
  }

  /**
   * Annotations, annotation defaults, parameter annotations and attributes are forwarded whatever
   * enabled is, so the method's metadata survives even when its body is dropped.
   */
  @Override
  public AnnotationSink visitAnnotation(String desc, boolean visible) {
    return super.visitAnnotation(desc, visible);
  }
  
  @Override
  public AnnotationSink visitAnnotationDefault() {
    return super.visitAnnotationDefault();
  }
  
  @Override
  public AnnotationSink visitParameterAnnotation(int parameter, String desc, boolean visible) {
    return super.visitParameterAnnotation(parameter, desc, visible);
  }

  @Override
  public void visitAttribute(ClassAttribute attr) {
    super.visitAttribute(attr);
  }
  
  @Override
  public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
    // Local variable entries refer to labels that are dropped when disabled, so they are dropped
    // as well.
    if (enabled) {
      super.visitLocalVariable(name, desc, signature, start, end, index);
    }
  }
  
  @Override
  public void visitCode() {
    super.visitCode();
    codeVisited = true;
    if (beforeHook != null) {
      // The hook writes to the delegate mv directly, so its code is not filtered by enabled.
      beforeHook.accept(mv);
    }
  }
  
  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    // don't flush here, maxs are emitted when visitEnd() is called
  }
  
  @Override
  public void visitEnd() {
    flushPending();
    
    // Zero is passed instead of the original values; the original visitMaxs was discarded.
    super.visitMaxs(0, 0);
    super.visitEnd();
  }
  
  /**
   * Runs the hooks once; starts the code first if no code was visited
   * and a before hook is present.
   */
  private void flushPending() {
    if (flushed) {
      return;
    }
    
    // generate code if missing
    if (!codeVisited && beforeHook != null) {
      super.visitCode();
      beforeHook.accept(mv);
    }
    
    if (afterHook != null) {
      afterHook.accept(mv);
    }
    
    flushed = true;
  }

  /**
   * The instruction, label, frame and line-number callbacks below forward only when enabled, so a
   * disabled visitor emits none of them.
   */
  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    if (enabled) super.visitFieldInsn(opcode, owner, name, desc);
  }
  
  @Override
  public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
    if (enabled) super.visitFrame(type, nLocal, local, nStack, stack);
  }
  
  @Override
  public void visitIincInsn(int var, int increment) {
    if (enabled) super.visitIincInsn(var, increment);
  }
  
  @Override
  public void visitInsn(int opcode) {
    if (enabled) super.visitInsn(opcode);
  }
  
  @Override
  public void visitIntInsn(int opcode, int operand) {
    if (enabled) super.visitIntInsn(opcode, operand);
  }
  
  @Override
  public void visitJumpInsn(int opcode, Label label) {
    if (enabled) super.visitJumpInsn(opcode, label);
  }
  
  @Override
  public void visitLabel(Label label) {
    if (enabled) super.visitLabel(label);
  }
  
  @Override
  public void visitLdcInsn(Object cst) {
    if (enabled) super.visitLdcInsn(cst);
  }
  
  @Override
  public void visitLineNumber(int line, Label start) {
    if (enabled) super.visitLineNumber(line, start);
  }
  
  @Override
  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    if (enabled) super.visitLookupSwitchInsn(dflt, keys, labels);
  }
  
  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc) {
    if (enabled) super.visitMethodInsn(opcode, owner, name, desc);
  }
  
  @Override
  public void visitMultiANewArrayInsn(String desc, int dims) {
    if (enabled) super.visitMultiANewArrayInsn(desc, dims);
  }
  
  @Override
  public void visitTableSwitchInsn(int min, int max, Label dflt, Label[] labels) {
    if (enabled) super.visitTableSwitchInsn(min, max, dflt, labels);
  }
  
  @Override
  public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    if (enabled) super.visitTryCatchBlock(start, end, handler, type);
  }
  
  @Override
  public void visitTypeInsn(int opcode, String type) {
    if (enabled) super.visitTypeInsn(opcode, type);
  }
  
  @Override
  public void visitVarInsn(int opcode, int var) {
    if (enabled) super.visitVarInsn(opcode, var);
  }
  
}
