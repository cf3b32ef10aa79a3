package com.talnolio.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ClassFilter;
import org.zeroturnaround.javarebel.ClassIdentityFilter;
import org.zeroturnaround.javarebel.ClassLoaderFilter;
import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.Resource;

/**
 * The configuration behind ConfigurationFactory. A class is managed when no exclude filter
 * matches it and it was found in a file or virtual resource (a directory, not a jar), or an
 * include filter matches it.
 */
public class SDKConfigurationImpl implements Configuration {

  /**
   * Class loader filters; a loader that any of them matches is not reloaded.
   */
  public static List exludeFilters = new CopyOnWriteArrayList();

  private final List excludeManagedFilters = new CopyOnWriteArrayList();
  private final List includeManagedFilters = new CopyOnWriteArrayList();
  private final ClassFilter managedResources = new FileResourceClassFilter();

  private final File[] monitoredDirs = readDirs(RebelProperties.getProperty("rebel.dirs"));

  /**
   * Comma-separated paths; null or blank gives null.
   */
  private static File[] readDirs(String value) {
    if (value == null) return null;
    List dirs = new ArrayList();
    for (StringTokenizer tokens = new StringTokenizer(value, ","); tokens.hasMoreTokens();) {
      String path = tokens.nextToken().trim();
      if (path.length() > 0) dirs.add(new File(path));
    }
    return dirs.isEmpty() ? null : (File[]) dirs.toArray(new File[dirs.size()]);
  }

  public boolean isManagedClass(ClassLoader classLoader, String className, Resource resource) {
    if (isManagedClassExcluded(classLoader, className)) return false;
    if (managedResources.matches(classLoader, className, resource)) return true;
    return matchesAny(includeManagedFilters, classLoader, className);
  }

  public boolean isManagedClassExcluded(ClassLoader classLoader, String className) {
    return matchesAny(excludeManagedFilters, classLoader, className);
  }

  private static boolean matchesAny(List filters, ClassLoader classLoader, String className) {
    for (Iterator it = filters.iterator(); it.hasNext();) {
      if (((ClassIdentityFilter) it.next()).matches(classLoader, className)) return true;
    }
    return false;
  }

  public boolean isClassLoaderExcluded(ClassLoader classLoader) {
    for (Iterator it = exludeFilters.iterator(); it.hasNext();) {
      if (((ClassLoaderFilter) it.next()).matches(classLoader)) return true;
    }
    return false;
  }

  public void addExcludeManagedFilter(ClassIdentityFilter filter) {
    excludeManagedFilters.add(filter);
  }

  public void addIncludeManagedFilter(ClassIdentityFilter filter) {
    includeManagedFilters.add(filter);
  }

  public void addExcludeFilter(ClassLoaderFilter filter) {
    exludeFilters.add(filter);
  }

  public void addExcludeFilter(String classLoaderClassName) {
    ClassNameExclusionRegistry.addExcludedName(classLoaderClassName);
  }

  public boolean isPluginEnabled(String pluginId) {
    return PluginChecker.isPluginEnabled(pluginId);
  }

  public File[] getMonitoredDirs() {
    return monitoredDirs;
  }

}
