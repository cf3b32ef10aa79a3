package com.talnolio.javarebel;

/**
 * A class loader that tells which classes it has defined.
 */
public interface LoadedClassFinder {
  public Class findLoaded(String name);
}
