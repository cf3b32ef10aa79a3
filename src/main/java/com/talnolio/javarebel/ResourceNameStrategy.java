/*
 * Handles names that carry the "$$R$" marker: it finds the resource of the class named before the
 * marker and loads the full name from that resource through loadRenamedClass.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

class ResourceNameStrategy implements LoadStrategy {
  private final String name;
  private final String className;
  private final Resource resource;

  public ResourceNameStrategy(String name, String className, Resource resource) {
    this.name = name;
    this.className = className;
    this.resource = resource;
  }

  public String getClassName() {
    return className;
  }

  public Class load(RebelContext rcl) throws ClassNotFoundException {
    return rcl.loadRenamedClass(name, resource);
  }

  static ResourceNameStrategy tryCreate(RebelContext rcl, String name) {
    // Unlike the manager markers, no registry check is made here; "a.B$$R$x" is accepted only if
    // getResource finds "a.B", and a ClassLoadFailure counts as not found.
    int i = name.indexOf("$$R$");
    if (i != -1) {
      String className = name.substring(0, i);
      try {
        Resource resource = rcl.getResource(className);
        if (resource != null) {
          return new ResourceNameStrategy(name, className, resource);
        }
      } catch (ClassLoadFailure e) {
        // Ignored, will handle next.
      }
    }
    return null;
  }
}
