/*
 * Wraps a sink in a ResourceBundleVisitor inside a CachingVisitor, and both use the one
 * ProcessorCache given at construction.
 */
package com.talnolio.javarebel;

final class ResourceBundleFactory implements ProcessorBuilder {
  private final ProcessorCache cache;

  ResourceBundleFactory(ProcessorCache cache) {
    this.cache = cache;
  }

  public ClassSink build(ClassSink intf) {
    return new CachingVisitor(cache, new ResourceBundleVisitor(intf, cache));
  }
}
