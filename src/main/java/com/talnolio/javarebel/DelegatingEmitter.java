package com.talnolio.javarebel;

/**
 * Emits the static state setup of the proxy (its field holder) at the start of an interface's own
 * static initializer.
 */
class DelegatingEmitter implements Callback {
  private final ReloadableClassVisitor visitor;

  DelegatingEmitter(ReloadableClassVisitor visitor) {
    this.visitor = visitor;
  }

  public void accept(ClassVisitorChain cvc) {
    visitor.emitStaticInit(cvc);
  }
}
