package org.zeroturnaround.javarebel;

/**
 * Selects classes by their loader and name.
 */
public interface ClassIdentityFilter {

  boolean matches(ClassLoader classLoader, String className);

}
