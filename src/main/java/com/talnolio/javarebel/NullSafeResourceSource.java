/*
 * Wraps a resource source that may be absent: each lookup is delegated to it, and when it is null
 * both lookups return null instead of failing.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

public class NullSafeResourceSource implements ResourceSource {

  private final ResourceSource source;

  public NullSafeResourceSource(ResourceSource source) {
    this.source = source;
  }

  public Resource getLocalResource(String name) {
    if (this.source == null) {
      return null;
    }
    return this.source.getLocalResource(name);
  }

  public Resource[] getLocalResources(String name) {
    if (this.source == null) {
      return null;
    }
    return this.source.getLocalResources(name);
  }
}
