/*
 * Rejects class loaders whose runtime class name is in a shared synchronized set. Loading this
 * class adds its only instance to the SDK exclude filter list.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassLoaderFilter;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Rejects class loaders matching globally set names.
 */
class ClassNameExclusionRegistry implements ClassLoaderFilter {

  
  static {
    // Added to the end of the filter list, unlike filters inserted at index 0.
    SDKConfigurationImpl.exludeFilters.add(new ClassNameExclusionRegistry());
  }

  private ClassNameExclusionRegistry() {
  }
  
  private final static Set excludedNames = Collections.synchronizedSet(new HashSet());
  
  /**
   * @param name
   *          class loader class name to be rejected.
   */
  public static void addExcludedName(String name) {
    excludedNames.add(name);
  }
  
  public boolean matches(ClassLoader loader) {
    // Compares the loader's exact class name, so a subclass of an excluded loader class is not
    // rejected.
    boolean b = excludedNames.contains(loader.getClass().getName());
    if (b && RebelLog.isEnabled()) {
      RebelLog.log("Class loader '" + MiscUtil.identityToString(loader) + "' rejected by " + ClassNameExclusionRegistry.class.getName());
    }
    return b;
  }
}
