package com.talnolio.javarebel;

/**
 * Registered by BytecodeProcessorRegistry for java.util.ResourceBundle; passes the class through
 * unchanged.
 */
final class ResourceBundleProcessorFactory implements ProcessorBuilder {
  public ClassSink build(ClassSink sink) {
    return sink;
  }
}
