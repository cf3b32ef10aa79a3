package com.talnolio.javarebel;

import java.security.ProtectionDomain;

/**
 * The locator class built by RebelLocatorGenerator reaches the runtime through getRebelRuntime on
 * the loader returned by ClassLoaderRegistry.getRebelClassLoader.
 */
public interface RebelLoader {

  public RebelContext getRebelRuntime();

  public Class findLoaded(String name);

  /**
   * Defines a class from the given bytecode.
   * 
   * @param name class name
   * @param bytes bytecode
   * @param domain protection domain
   */
  public Class defineRebelClass(String name, byte[] bytes, ProtectionDomain domain);

  public Class defineInternalClass(String name, byte[] bytes, ProtectionDomain domain);
}
