package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassFilter;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.generic.RestrictedResource;
import org.zeroturnaround.javarebel.support.FileResource;

/**
 * Matches classes whose resource, after unwrapping a restricted resource, is a file resource or a virtual resource.
 */
final class FileResourceClassFilter implements ClassFilter {

  public boolean matches(ClassLoader classLoader, String className, Resource resource) {
    Resource res = resource;
    // Only one level of wrapping is removed. A null resource matches neither type and yields
    // false.
    if (res instanceof RestrictedResource) {
      res = ((RestrictedResource) res).getTarget();
    }
    return (res instanceof FileResource || res instanceof VirtualResource);
  }

}
