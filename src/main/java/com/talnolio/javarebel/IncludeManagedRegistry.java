/*
 * Brings registered class loaders into managed reloading. Loading this class registers its only
 * instance as an include-managed filter, and the filter matches by membership in a synchronized
 * set.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassIdentityFilter;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

class IncludeManagedRegistry implements ClassIdentityFilter {

  static {
    ConfigurationFactory.getInstance().addIncludeManagedFilter(new IncludeManagedRegistry());
  }

  private IncludeManagedRegistry() {
  }
  
  private final static Set loaders = Collections.synchronizedSet(WeakUtil.createWeakHashSet());
  
  /**
   * Registers class loader to be included within reloading.
   */
  public static void addLoader(ClassLoader loader) {
    loaders.add(loader);
  }
  
  public boolean matches(ClassLoader loader, String className) {
    // Ignores the class name, so every class of a registered loader is included.
    return loaders.contains(loader);
  }
}
