/*
 * Frees shiftAmount local slots starting at insertIndex for new locals by renumbering loads,
 * stores, IINC and debug entries.
 */
package com.talnolio.javarebel;

/**
 * Shifts local variable indexes at or above insertIndex by shiftAmount.
 */
public class LocalShiftAdapter extends DelegatingMethodVisitor {
  private final int insertIndex;
  private final int shiftAmount;
  
  public LocalShiftAdapter(ClassVisitorChain mv, int insertIndex, int shiftAmount) {
    super(mv);
    this.insertIndex = insertIndex;
    this.shiftAmount = shiftAmount;
  }
  
  @Override
  public void visitVarInsn(int opcode, int var) {
    // With insertIndex 2 and shiftAmount 2, slot 1 stays 1 and slot 3 becomes 5; a long in slots
    // 2-3 moves to 4-5 intact.
    super.visitVarInsn(opcode, (var < insertIndex) ? var : (var + shiftAmount));
  }
  
  @Override
  public void visitIincInsn(int var, int increment) {
    super.visitIincInsn((var < insertIndex) ? var : (var + shiftAmount), increment);
  }
  
  @Override
  public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
    super.visitLocalVariable(name, desc, signature, start, end, (index < insertIndex) ? index : (index + shiftAmount));
  }
  
}
