package org.zeroturnaround.javarebel.integration.generic;

import java.security.PrivilegedAction;

import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

 /**
  * Privileged action that looks up a single resource through the source's loader.
  */
 class RestrictedClassResourceSource$1 implements PrivilegedAction {
  private final String name;
  private final RestrictedClassResourceSource source;
  
  RestrictedClassResourceSource$1(RestrictedClassResourceSource classresourcesource, String name) {
    this.source = classresourcesource;
    this.name = name;
  }
  
  public Object run() {
    // The loader may already be collected, in which case null is passed through.
    return ResourceUtil.findResource(this.source.getClassloader(),
        name);
  }
}
