/*
 * Wraps each parent sink in a new SynchronizedMethodVisitor and keeps the integration passed to
 * its constructor.
 */
package com.talnolio.javarebel;

class SDKVisitorBuilder implements ProcessorBuilder {

  private final SDKIntegrationImpl integration;
  
  SDKVisitorBuilder(SDKIntegrationImpl integration) {
    this.integration = integration;
  }

  public ClassSink build(ClassSink parent) {
    return new SynchronizedMethodVisitor(parent);
  }
}
