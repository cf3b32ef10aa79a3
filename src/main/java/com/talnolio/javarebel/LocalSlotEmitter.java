package com.talnolio.javarebel;

class LocalSlotEmitter implements Callback {

  private final int access;
  private final String methodName;
  private final String methodDesc;
  private final boolean various;
  private final int slot;
  
  private final ReloadableClassVisitor visitor;
  
  LocalSlotEmitter(ReloadableClassVisitor visitor, int access, String methodName, String methodDesc, boolean various, int slot) {
    this.visitor = visitor;
    this.access = access;
    this.methodName = methodName;
    this.methodDesc = methodDesc;
    this.various = various;
    this.slot = slot;
  }
  
  public void accept(ClassVisitorChain cvc) {
    visitor.emitSuperCall(cvc, access, methodName, methodDesc);
    
    visitor.markLine(cvc, 65532);
    
    if (various) {
      // The argument is one past the slot, for example 1 for slot 0.
      BytecodeTransformer.emitIndexedFieldsInit(cvc, visitor.className, slot + 1);
    }
  }
}
