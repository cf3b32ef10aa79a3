package com.talnolio.javarebel;

import org.objectweb.asm.Handle;
import org.objectweb.asm.TypePath;

/**
 * Method visitor (the ASM 3 MethodVisitor shape: visitMethodInsn without the interface flag).
 * Events of newer class files default to nothing; the adapters and writers pass them through.
 */
public interface ClassVisitorChain extends VisitorBase {
  AnnotationSink visitAnnotationDefault();

  AnnotationSink visitAnnotation(String desc, boolean visible);

  AnnotationSink visitParameterAnnotation(int parameter, String desc, boolean visible);

  void visitAttribute(ClassAttribute attribute);

  void visitCode();

  void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack);

  void visitInsn(int opcode);

  void visitIntInsn(int opcode, int operand);

  void visitVarInsn(int opcode, int var);

  void visitTypeInsn(int opcode, String type);

  void visitFieldInsn(int opcode, String owner, String name, String desc);

  void visitMethodInsn(int opcode, String owner, String name, String desc);

  /** Called by the reader: notes the interface flag of the owner, then runs the 4-argument form. */
  default void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    InsnHints.noteOwner(owner, itf);
    visitMethodInsn(opcode, owner, name, desc);
  }

  void visitJumpInsn(int opcode, Label label);

  void visitLabel(Label label);

  void visitLdcInsn(Object cst);

  void visitIincInsn(int var, int increment);

  void visitTableSwitchInsn(int min, int max, Label dflt, Label[] labels);

  void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels);

  void visitMultiANewArrayInsn(String desc, int dims);

  void visitTryCatchBlock(Label start, Label end, Label handler, String type);

  void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index);

  void visitLineNumber(int line, Label start);

  void visitMaxs(int maxStack, int maxLocals);

  void visitEnd();

  default void visitParameter(String name, int access) {
  }

  default void visitAnnotableParameterCount(int parameterCount, boolean visible) {
  }

  default void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
  }

  default AnnotationSink visitInsnAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
    return null;
  }

  default AnnotationSink visitTryCatchAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
    return null;
  }

  default AnnotationSink visitLocalVariableAnnotation(int typeRef, TypePath typePath, Label[] start, Label[] end,
      int[] index, String desc, boolean visible) {
    return null;
  }
}
