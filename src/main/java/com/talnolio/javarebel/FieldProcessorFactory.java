package com.talnolio.javarebel;

/**
 * The rewrite of java.lang.reflect.Field (FieldClassAdapter).
 */
final class FieldProcessorFactory implements ProcessorBuilder {
  private final ProcessorCache cache;

  FieldProcessorFactory(ProcessorCache cache) {
    this.cache = cache;
  }

  public ClassSink build(ClassSink intf) {
    return new CachingVisitor(cache, new FieldClassAdapter(intf, cache));
  }
}
