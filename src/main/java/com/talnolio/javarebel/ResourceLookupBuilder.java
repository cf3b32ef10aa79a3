/*
 * Mutable holder of the settings that ResourceLookup's constructor reads directly through these
 * package-private fields. Each build call creates a new lookup from the current values, so the
 * builder can be changed and reused.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ResourceSource;

public class ResourceLookupBuilder {

  RebelContext loaderSource;
  String[] excludedRoots;
  boolean strict;
  RebelSourceProvider rebelSource;
  SafeClassResourceSource nativeSource;
  ResourceSource localSource;

  public void setLoaderSource(RebelContext loaderSource) {
    this.loaderSource = loaderSource;
  }

  public void setExcludedRoots(String[] excludedRoots) {
    this.excludedRoots = excludedRoots;
  }

  /**
   * Becomes the lookup's failOnMissing flag.
   */
  public void setStrict(boolean strict) {
    this.strict = strict;
  }

  public void setRebelSource(RebelSourceProvider rebelSource) {
    this.rebelSource = rebelSource;
  }

  public void setNativeSource(SafeClassResourceSource nativeSource) {
    this.nativeSource = nativeSource;
  }

  public void setLocalSource(ResourceSource localSource) {
    this.localSource = localSource;
  }
  
  public ResourceLookup build() {
    return new ResourceLookup(this);
  }
  
}
