package com.talnolio.javarebel;

/**
 * A registered loader as generated code sees it: the loader and the internal name of its locator
 * class.
 */
public interface LoaderDescriptor extends ManagedLoaderBase {
  public String getName();
}
