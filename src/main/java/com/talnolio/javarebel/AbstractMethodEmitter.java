/*
 * Callback that, given a class visitor chain, first calls the visitor's emitSuperCall for one
 * method and then, only when the access flags mark that method abstract, appends a stub body that
 * creates and throws AbstractMethodError.
 */
package com.talnolio.javarebel;

class AbstractMethodEmitter implements Callback {

  private final int access;
  private final String methodName;
  private final String methodDesc;
  private final int counterId;

  private final ReloadableClassVisitor visitor;
  
  AbstractMethodEmitter(ReloadableClassVisitor visitor, int access, String methodName, String methodDesc, int counterId) {
    this.visitor = visitor;
    this.access = access;
    this.methodName = methodName;
    this.methodDesc = methodDesc;
    this.counterId = counterId;
  }
  
  public void accept(ClassVisitorChain cvc) {
    visitor.emitSuperCall(cvc, access, methodName, methodDesc);

    // 0x400 = abstract: emit a body that throws AbstractMethodError
    if ((access & 0x400) != 0) {
      BytecodeEmitter stub = new BytecodeEmitter(cvc, counterId, methodName, methodDesc);
      stub.newInstance(DescriptorUtil.ofClass(AbstractMethodError.class));
      stub.dup();
      // The error message is the class name, a dot, the method name and its descriptor. For
      // example, a method run with descriptor ()V gives a message ending in ".run()V".
      stub.push(visitor.className + '.' + methodName + methodDesc);
      stub.invokeConstructor(DescriptorUtil.ofClass(AbstractMethodError.class), MethodSignature2.parse("void <init>(String)"));
      stub.throwException();
    }
  }
}
