package com.talnolio.javarebel;

class ThisNullCheckEmitter implements Callback {

  private final Label nullPoint;
  
  private final ReloadableClassVisitor visitor;
  
  ThisNullCheckEmitter(ReloadableClassVisitor visitor, Label nullPoint) {
    this.visitor = visitor;
    this.nullPoint = nullPoint;
  }
  
  /**
   * Same 65532 guarded call as LocalSlotEmitter. Unlike NullCheckEmitter, this null check does not
   * test for abstract access.
   */
  public void accept(ClassVisitorChain cvc) {
    visitor.markLine(cvc, 65532);
    ReloadableClassVisitor.emitAccessorLookup(visitor, cvc);

    // DUP, IFNONNULL to the label, POP
    if (ProductInfo.canFastBoot()) {
      cvc.visitInsn(89);
      cvc.visitJumpInsn(199, nullPoint);
      cvc.visitInsn(87);
    }
  }
  
}
