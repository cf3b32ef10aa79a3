/*
 * Last strategy the factory tries: it defines a proxy class from the physical class resource that
 * the context finds for the name.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

class FallbackResourceStrategy implements LoadStrategy {
  private final String name;
  private final Resource resource;

  public FallbackResourceStrategy(String name, Resource resource) {
    this.name = name;
    this.resource = resource;
  }

  public String getClassName() {
    return name;
  }

  public Class load(RebelContext rcl) throws ClassNotFoundException {
    // Load from physical resource.
    return rcl.defineProxyClass(name, resource, null);
  }

  static FallbackResourceStrategy tryCreate(RebelContext rcl, String name) {
    // Skipped in fast-boot mode unless the class source allows fallback; a ClassLoadFailure from
    // the lookup counts as not found, so tryCreate returns null and the factory returns null too.
    if (!ProductInfo.isFastBoot() || rcl.getClassSource().isFallbackAllowed()) {
      try {
        Resource r = rcl.getResource(name);
        if (r != null) {
          return new FallbackResourceStrategy(name, r);
        }
      } catch (ClassLoadFailure e) {
        // Ignore - will be handled below.
      }
    }
    return null;
  }
}
