package com.talnolio.javarebel;

/**
 * Same caching shape as ClassProcessorFactory, here for PropertyResourceBundle.
 */
final class ResourceBundleFactory implements ProcessorFactory {
  private final ProcessorCache cache;

  ResourceBundleFactory(ProcessorCache cache) {
    this.cache = cache;
  }

  public BytecodeVisitor build(BytecodeVisitor intf) {
    return new CachingVisitor(cache, new PropertyResourceBundleVisitor(intf, cache));
  }
}
