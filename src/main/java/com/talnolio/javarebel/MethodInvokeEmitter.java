/*
 * Callback that builds a BytecodeEmitter from one method's access, name and descriptor. It places
 * the stored continuation label in the chain and then hands the emitter to the visitor's selector
 * dispatch, along with the generic signature and the declared exceptions.
 */
package com.talnolio.javarebel;

class MethodInvokeEmitter implements Callback {

  private final int access;
  private final String methodName;
  private final String methodDesc;
  private final Label continuePoint;
  private final String signature;
  private final String[] exceptions;
  
  private final ReloadableClassVisitor visitor;
  
  MethodInvokeEmitter(ReloadableClassVisitor visitor, int access, String methodName, String methodDesc, Label continuePoint, String signature, String[] exceptions) {
    this.visitor = visitor;
    this.access = access;
    this.methodName = methodName;
    this.methodDesc = methodDesc;
    this.continuePoint = continuePoint;
    this.signature = signature;
    this.exceptions = exceptions;
  }
  
  public void accept(ClassVisitorChain cvc) {
    BytecodeEmitter reloaded = new BytecodeEmitter(cvc, access, methodName, methodDesc);
    
    // mark the continuation label
    cvc.visitLabel(continuePoint);

    // This runs after the label is visited, so a jump to continuePoint lands at the start of the
    // dispatch code.
    visitor.emitSelectorDispatch(reloaded, access, methodName, methodDesc, signature, exceptions, false);
  }
}
