/*
 * Gives access to the ClassLoader behind an implementing managed loader.
 */
package com.talnolio.javarebel;

public abstract interface ManagedLoaderBase
{
  public abstract ClassLoader getClassLoader();
}
