package com.talnolio.javarebel;

import org.objectweb.asm.Handle;
import org.objectweb.asm.TypePath;

/**
 * Method adapter: forwards every event to {@link #mv}. Subclasses may override instrumentCall()
 * (runs after visitCode) and instrumentReturn(opcode) (runs before each xRETURN and ATHROW).
 */
public class DelegatingMethodVisitor implements ClassVisitorChain {
  protected ClassVisitorChain mv;

  public DelegatingMethodVisitor(ClassVisitorChain mv) {
    this.mv = mv;
  }

  public void instrumentCall() {
  }

  public void instrumentReturn(int opcode) {
  }

  public AnnotationSink visitAnnotationDefault() {
    return mv.visitAnnotationDefault();
  }

  public AnnotationSink visitAnnotation(String desc, boolean visible) {
    return mv.visitAnnotation(desc, visible);
  }

  public AnnotationSink visitParameterAnnotation(int parameter, String desc, boolean visible) {
    return mv.visitParameterAnnotation(parameter, desc, visible);
  }

  public void visitAttribute(ClassAttribute attribute) {
    mv.visitAttribute(attribute);
  }

  public void visitCode() {
    mv.visitCode();
    instrumentCall();
  }

  public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
    mv.visitFrame(type, nLocal, local, nStack, stack);
  }

  public void visitInsn(int opcode) {
    if ((opcode >= 172 && opcode <= 177) || opcode == 191) {
      instrumentReturn(opcode);
    }
    mv.visitInsn(opcode);
  }

  public void visitIntInsn(int opcode, int operand) {
    mv.visitIntInsn(opcode, operand);
  }

  public void visitVarInsn(int opcode, int var) {
    mv.visitVarInsn(opcode, var);
  }

  public void visitTypeInsn(int opcode, String type) {
    mv.visitTypeInsn(opcode, type);
  }

  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    mv.visitFieldInsn(opcode, owner, name, desc);
  }

  public void visitMethodInsn(int opcode, String owner, String name, String desc) {
    mv.visitMethodInsn(opcode, owner, name, desc);
  }

  public void visitJumpInsn(int opcode, Label label) {
    mv.visitJumpInsn(opcode, label);
  }

  public void visitLabel(Label label) {
    mv.visitLabel(label);
  }

  public void visitLdcInsn(Object cst) {
    mv.visitLdcInsn(cst);
  }

  public void visitIincInsn(int var, int increment) {
    mv.visitIincInsn(var, increment);
  }

  public void visitTableSwitchInsn(int min, int max, Label dflt, Label[] labels) {
    mv.visitTableSwitchInsn(min, max, dflt, labels);
  }

  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    mv.visitLookupSwitchInsn(dflt, keys, labels);
  }

  public void visitMultiANewArrayInsn(String desc, int dims) {
    mv.visitMultiANewArrayInsn(desc, dims);
  }

  public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    mv.visitTryCatchBlock(start, end, handler, type);
  }

  public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
    mv.visitLocalVariable(name, desc, signature, start, end, index);
  }

  public void visitLineNumber(int line, Label start) {
    mv.visitLineNumber(line, start);
  }

  public void visitMaxs(int maxStack, int maxLocals) {
    mv.visitMaxs(maxStack, maxLocals);
  }

  public void visitEnd() {
    mv.visitEnd();
  }

  public void visitParameter(String name, int access) {
    mv.visitParameter(name, access);
  }

  public void visitAnnotableParameterCount(int parameterCount, boolean visible) {
    mv.visitAnnotableParameterCount(parameterCount, visible);
  }

  public AnnotationSink visitTypeAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
    return mv.visitTypeAnnotation(typeRef, typePath, desc, visible);
  }

  public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
    mv.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
  }

  public AnnotationSink visitInsnAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
    return mv.visitInsnAnnotation(typeRef, typePath, desc, visible);
  }

  public AnnotationSink visitTryCatchAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
    return mv.visitTryCatchAnnotation(typeRef, typePath, desc, visible);
  }

  public AnnotationSink visitLocalVariableAnnotation(int typeRef, TypePath typePath, Label[] start, Label[] end,
      int[] index, String desc, boolean visible) {
    return mv.visitLocalVariableAnnotation(typeRef, typePath, start, end, index, desc, visible);
  }
}
