package com.talnolio.javarebel;

/**
 * The rewrite of java.lang.reflect.Method (MethodClassAdapter).
 */
final class MethodProcessorFactory implements ProcessorBuilder {
  private final ProcessorCache cache;

  MethodProcessorFactory(ProcessorCache cache) {
    this.cache = cache;
  }

  public ClassSink build(ClassSink intf) {
    return new CachingVisitor(cache, new MethodClassAdapter(intf));
  }
}
