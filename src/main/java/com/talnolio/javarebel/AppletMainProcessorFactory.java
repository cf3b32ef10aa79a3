package com.talnolio.javarebel;

/**
 * The rewrite of the applet launcher's main class (MainClassVisitorBuilder).
 */
final class AppletMainProcessorFactory implements ProcessorBuilder {
  public ClassSink build(ClassSink sink) {
    return new MainClassVisitorBuilder().build(sink);
  }
}
