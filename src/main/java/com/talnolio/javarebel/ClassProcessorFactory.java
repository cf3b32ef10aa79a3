/*
 * Wraps a sink in a ClassReflectionVisitor inside a CachingVisitor, and both use the one
 * ProcessorCache given at construction.
 */
package com.talnolio.javarebel;

final class ClassProcessorFactory implements ProcessorBuilder {
  private final ProcessorCache cache;

  ClassProcessorFactory(ProcessorCache cache) {
    this.cache = cache;
  }

  public ClassSink build(ClassSink intf) {
    return new CachingVisitor(cache, new ClassReflectionVisitor(intf, cache));
  }
}
