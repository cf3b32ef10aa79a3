/*
 * Callback that emits the accessor lookup and then, for non-abstract methods when fast boot is
 * possible, a branch to nullPoint taken when the looked-up value is non-null.
 */
package com.talnolio.javarebel;

class NullCheckEmitter implements Callback {

  private final int access;
  private final Label nullPoint;
  
  private final ReloadableClassVisitor visitor;
  
  NullCheckEmitter(ReloadableClassVisitor visitor, int access, Label nullPoint) {
    this.visitor = visitor;
    this.access = access;
    this.nullPoint = nullPoint;
  }
  
  public void accept(ClassVisitorChain cvc) {
    ReloadableClassVisitor.emitAccessorLookup(visitor, cvc);
    
    // for non-abstract methods: DUP, IFNONNULL to the label, POP
    if (ProductInfo.canFastBoot() && (access & 0x400) == 0) {
      cvc.visitInsn(89);
      cvc.visitJumpInsn(199, nullPoint);
      // Reached only on a null value; it drops the remaining copy.
      cvc.visitInsn(87);
    }
  }
}
