/*
 * Loads a class whose bytecode the context's class source supplies as a Resource, defining it in
 * the rebel class loader registered for the context's own class loader.
 */
package com.talnolio.javarebel;

import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;

import org.zeroturnaround.javarebel.Resource;

class BytecodeResourceStrategy implements LoadStrategy {
  private final String name;
  private final Resource resource;

  public BytecodeResourceStrategy(String name, Resource resource) {
    this.name = name;
    this.resource = resource;
  }

  public String getClassName() {
    return name;
  }

  public Class load(RebelContext rcl) throws ClassNotFoundException {
    // The protection domain uses the resource URL as its code source, with no certificates and
    // RebelContext.permissions, so the class's location reads as that URL.
    return ClassLoaderRegistry.getRebelClassLoader(rcl.getClassLoader())
        .defineInternalClass(name, resource.getBytes(),
            new ProtectionDomain(new CodeSource(resource.toURL(), (Certificate[])null), RebelContext.permissions));
  }

  static BytecodeResourceStrategy tryCreate(RebelContext rcl, String name) {
    // A null here means no bytecode for this name, and the factory then goes on to the physical
    // class file fallback.
    Resource resource = rcl.getClassSource().findClassResource(name);
    if (resource != null) {
      return new BytecodeResourceStrategy(name, resource);
    } else {
      return null;
    }
  }
}
