package com.talnolio.javarebel;

/**
 * Registered by BytecodeProcessorRegistry; passes the class through unchanged.
 */
final class EnumProcessorFactory implements ProcessorBuilder {
  public ClassSink build(ClassSink sink) {
    return sink;
  }
}
