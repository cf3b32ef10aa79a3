package com.talnolio.javarebel;

/**
 * Holds back the local variable entries of the parameter slots and emits
 * them at the end of the method, spanning from the start of the code to the
 * last return or throw instruction.
 */
class LocalVariableNamer extends DelegatingMethodVisitor implements ClassVisitorHook {

  private Label startLabel;
  private int paramCount;
  private FieldInfo2[] paramNames;

  public LocalVariableNamer(ClassVisitorChain mv, int paramCount) {
    // The tracker is placed under this visitor so that visitEnd can ask it for the last return
    // label.
    super(new ReturnLabelTracker(mv));
    this.paramCount = paramCount;
    this.paramNames = new FieldInfo2[paramCount];
  }

  @Override
  public void visitCode() {
    super.visitCode();
    startLabel = new Label();
    // Placed right after code starts, so the re-emitted entries begin at the first instruction.
    mv.visitLabel(startLabel);
  }

  @Override
  public void visitEnd() {
    // Without visitCode there is no start label, and the held-back parameter entries are dropped.
    if (startLabel != null) {
      Label endLabel = ((ReturnLabelTracker)mv).getLastReturnLabel();
      for (int i=0; i < this.paramCount; i++) {
        FieldInfo2 p = this.paramNames[i];
        if (p != null) {
          super.visitLocalVariable(p.name, p.desc, p.signature, startLabel, endLabel, i);
        }
      }
    }
    super.visitEnd();
  }
  
  @Override
  public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
    // Indexes below paramCount are held back, and a later entry for the same index replaces an
    // earlier one.
    if (index < this.paramCount) {
      this.paramNames[index] = new FieldInfo2(name, desc, signature);
    }
    else {
      super.visitLocalVariable(name, desc, signature, start, end, index);
    }
  }
}
