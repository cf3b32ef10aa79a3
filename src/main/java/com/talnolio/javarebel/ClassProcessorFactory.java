package com.talnolio.javarebel;

/**
 * Each build wraps a new ClassReflectionVisitor in a CachingVisitor. Both share the cache passed
 * in.
 */
final class ClassProcessorFactory implements ProcessorFactory {
  private final ProcessorCache cache;

  ClassProcessorFactory(ProcessorCache cache) {
    this.cache = cache;
  }

  public BytecodeVisitor build(BytecodeVisitor intf) {
    return new CachingVisitor(cache, new ClassReflectionVisitor(intf, cache));
  }
}
