/*
 * Bundle context that turns a bundle name plus locale into a properties resource path and keeps
 * the given loader unchanged.
 */
package com.talnolio.javarebel;

import java.util.Locale;

class LocaleBundleContext extends BundleContext {

  private String bundleName;
  private Locale locale;

  public LocaleBundleContext(ClassLoader classLoader, String bundleName, Locale locale) {
    super(classLoader);
    this.bundleName = bundleName;
    this.locale = locale;
  }
  
  public String getResourceName() {
    return BundleContext.toResourceName(bundleName, locale);
  }
}
