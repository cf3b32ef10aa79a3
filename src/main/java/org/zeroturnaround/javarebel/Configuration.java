package org.zeroturnaround.javarebel;

import java.io.File;

/**
 * Decides which class loaders and classes are reloaded, and which plugins are on.
 */
public interface Configuration {

  /**
   * True when the class, found as the given class file, is reloaded.
   */
  boolean isManagedClass(ClassLoader classLoader, String className, Resource resource);

  boolean isManagedClassExcluded(ClassLoader classLoader, String className);

  boolean isClassLoaderExcluded(ClassLoader classLoader);

  void addExcludeManagedFilter(ClassIdentityFilter filter);

  void addIncludeManagedFilter(ClassIdentityFilter filter);

  void addExcludeFilter(ClassLoaderFilter filter);

  /**
   * Excludes the class loaders of this exact class name.
   */
  void addExcludeFilter(String classLoaderClassName);

  boolean isPluginEnabled(String pluginId);

  /**
   * The directories of the "rebel.dirs" setting, or null when it is not set.
   */
  File[] getMonitoredDirs();

}
