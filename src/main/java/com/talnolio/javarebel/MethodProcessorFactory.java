package com.talnolio.javarebel;

/**
 * The processor of java.lang.reflect.Method. The sources hold no adapter for Method's own methods,
 * so the class is only recorded and passes unchanged.
 */
final class MethodProcessorFactory implements ProcessorBuilder {
  private final ProcessorCache cache;

  MethodProcessorFactory(ProcessorCache cache) {
    this.cache = cache;
  }

  public ClassSink build(ClassSink intf) {
    return new CachingVisitor(cache, intf);
  }
}
