/*
 * Bundle context for a plain bundle name that falls back to the system class loader when none is
 * given.
 */
package com.talnolio.javarebel;

class BundleNameContext extends BundleContext {

  private String bundleName;
  
  
  public BundleNameContext(ClassLoader classLoader, String bundleName) {
    super(classLoader != null ? classLoader : ClassLoader.getSystemClassLoader());
    this.bundleName = bundleName;
  }
  
  public String getResourceName() {
    return BundleContext.toResourceName(bundleName);
  }
}
