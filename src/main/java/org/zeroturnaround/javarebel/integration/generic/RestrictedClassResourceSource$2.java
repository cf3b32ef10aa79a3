package org.zeroturnaround.javarebel.integration.generic;

import java.security.PrivilegedAction;

import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

 /**
  * Privileged action that looks up every resource with the name through the source's loader.
  */
 class RestrictedClassResourceSource$2 implements PrivilegedAction {
  private final String name;
  private final RestrictedClassResourceSource source;
  
  RestrictedClassResourceSource$2(RestrictedClassResourceSource classresourcesource, String name) {
    this.source = classresourcesource;
    this.name = name;
  }
  
  public Object run() {
    // A collected loader reaches findResources as null.
    return ResourceUtil.findResources((ClassLoader) this.source.getClassloader(),
        name);
  }
}
