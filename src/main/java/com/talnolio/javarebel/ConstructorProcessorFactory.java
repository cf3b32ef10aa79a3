package com.talnolio.javarebel;

/**
 * The rewrite of java.lang.reflect.Constructor (ConstructorObjectMethodsAdapter).
 */
final class ConstructorProcessorFactory implements ProcessorBuilder {
  private final ProcessorCache cache;

  ConstructorProcessorFactory(ProcessorCache cache) {
    this.cache = cache;
  }

  public ClassSink build(ClassSink intf) {
    return new CachingVisitor(cache, new ConstructorObjectMethodsAdapter(intf, cache));
  }
}
