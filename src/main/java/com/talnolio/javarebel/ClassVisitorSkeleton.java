/*
 * Implements every event method of four sink interfaces as a no-op, so one object can absorb a
 * whole class traversal. Each method that hands back a nested sink returns this same object:
 * annotations, annotation defaults, parameter annotations, fields, methods, nested annotations and
 * array values. The events sent to those nested sinks therefore land in the same empty methods and
 * are dropped. It keeps no state, so call order does not matter and one instance can be reused.
 */
package com.talnolio.javarebel;

/**
 * Visitor that ignores every event and returns itself wherever a nested visitor is requested.
 */
public class ClassVisitorSkeleton implements AnnotationSink, ClassSink, FieldSink, ClassVisitorChain {

  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    // nothing
  }

  public void visitSource(String source, String debug) {
    // nothing
  }

  public void visitOuterClass(String owner, String name, String desc) {
    // nothing
  }

  /**
   * Returning this rather than null lets a caller pass annotation values on without a null check;
   * putValue, putEnum and the other annotation methods below then ignore them.
   */
  public AnnotationSink visitAnnotation(String desc, boolean visible) {
    return this;
  }

  public void visitAttribute(ClassAttribute attribute) {
    // nothing
  }

  public void visitInnerClass(String name, String outerName, String innerName, int access) {
    // nothing
  }

  public FieldSink visitField(int access, String name, String desc, String signature, Object value) {
    return this;
  }

  /**
   * The returned chain is this object, so the code and instruction events that follow for the
   * method reach the empty methods from visitCode onward.
   */
  public ClassVisitorChain visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    return this;
  }

  public void visitEnd() {
    // nothing
  }

  public AnnotationSink visitAnnotationDefault() {
    return this;
  }

  public AnnotationSink visitParameterAnnotation(int parameter, String desc, boolean visible) {
    return this;
  }

  public void visitCode() {
    // nothing
  }

  public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
    // nothing
  }

  public void visitInsn(int opcode) {
    // nothing
  }

  public void visitIntInsn(int opcode, int operand) {
    // nothing
  }

  public void visitVarInsn(int opcode, int var) {
    // nothing
  }

  public void visitIincInsn(int var, int increment) {
    // nothing
  }

  public void visitMaxs(int maxStack, int maxLocals) {
    // nothing
  }

  public void visitTypeInsn(int opcode, String type) {
    // nothing
  }

  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    // nothing
  }

  public void visitMethodInsn(int opcode, String owner, String name, String desc) {
    // nothing
  }

  public void visitJumpInsn(int opcode, Label label) {
    // nothing
  }

  public void visitLabel(Label label) {
    //nothing
  }

  public void visitLdcInsn(Object cst) {
    // nothing
  }

  public void visitLineNumber(int line, Label start) {
    // nothing
  }

  public void visitTableSwitchInsn(int min, int max, Label dflt, Label[] labels) {
    // nothing
  }

  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    // nothing
  }

  public void visitMultiANewArrayInsn(String desc, int dims) {
    // nothing
  }

  public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    // nothing
  }

  public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
    // nothing
  }

  /**
   * Nested annotations and array values also come back to this object, so annotation nesting of
   * any depth is swallowed.
   */
  public AnnotationSink nestedAnnotation(String name, String desc) {
    return this;
  }

  public void putValue(String name, Object value) {
    // nothing
  }

  public void putEnum(String name, String desc, String value) {
    // nothing
  }

  public AnnotationSink arrayValue(String name) {
    return this;
  }
}
