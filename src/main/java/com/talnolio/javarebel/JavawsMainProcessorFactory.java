package com.talnolio.javarebel;

/**
 * The rewrite of the Web Start launcher's main class (MainClassVisitorBuilder).
 */
final class JavawsMainProcessorFactory implements ProcessorBuilder {
  public ClassSink build(ClassSink sink) {
    return new MainClassVisitorBuilder().build(sink);
  }
}
