package org.zeroturnaround.javarebel;

/**
 * Selects classes by their loader, name and class file.
 */
public interface ClassFilter {

  boolean matches(ClassLoader classLoader, String className, Resource resource);

}
