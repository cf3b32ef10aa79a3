package org.zeroturnaround.javarebel;

/**
 * Selects class loaders, e.g. those to exclude from reloading.
 */
public interface ClassLoaderFilter {

  boolean matches(ClassLoader classLoader);

}
