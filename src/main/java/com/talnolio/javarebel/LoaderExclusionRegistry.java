/*
 * Rejects class loaders that were registered one by one. Loading this class places its only
 * instance at the front of the SDK exclude filter list.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassLoaderFilter;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Rejects class loaders registered for exclusion.
 */
class LoaderExclusionRegistry implements ClassLoaderFilter {

  
  static {
    // Inserted at index 0, ahead of every filter already in the list.
    SDKConfigurationImpl.exludeFilters.add(0, new LoaderExclusionRegistry());
  }

  private LoaderExclusionRegistry() {
  }
  
  private final static Set loaders = Collections.synchronizedSet(WeakUtil.createWeakHashSet());
  
  /**
   * Registers class loader to be excluded from reloading.
   */
  public static void addLoader(ClassLoader loader) {
    loaders.add(loader);
  }
  
  public boolean matches(ClassLoader loader) {
    // Matches on the loader object itself, not on its class name.
    return loaders.contains(loader);
  }
}
