package com.talnolio.javarebel;

/**
 * Places a label before every return or throw instruction and remembers the last one.
 */
class ReturnLabelTracker extends DelegatingMethodVisitor implements ClassVisitorHook {
    
  private Label lastReturnLabel;

  public ReturnLabelTracker(ClassVisitorChain mv) {
    super(mv);
  }

  @Override
  public void visitInsn(int opcode) {
    // IRETURN..RETURN or ATHROW
    if (opcode >= 172 && opcode <= 177 || opcode == 191) {
      // The label sits before the instruction, so a range ending at it excludes that last return
      // or throw. Each new label replaces the previous one.
      lastReturnLabel = new Label();
      super.visitLabel(lastReturnLabel);
    }
    super.visitInsn(opcode);
  }

  public Label getLastReturnLabel() {
    return lastReturnLabel;
  }

  
}
