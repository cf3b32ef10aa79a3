/*
 * Exposes a URLClassLoader's own resources as Resource objects, holding the loader only weakly and
 * converting its URL results through ResourceUtil.
 */
package com.talnolio.javarebel;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.support.BaseClassResourceSource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class ClassLoaderResourceSource extends BaseClassResourceSource {

  /**
   * Weak, so this source does not keep the loader alive; once the loader is collected, getLoader
   * returns null.
   */
  private final WeakReference loaderRef;

  public ClassLoaderResourceSource(URLClassLoader loader) {
    this.loaderRef = new WeakReference(loader);
  }

  private URLClassLoader getLoader() {
    return (URLClassLoader)loaderRef.get();
  }

  public Resource getLocalResource(String name) {
    // findResource searches only this loader's own URLs, not its parents, and a null URL is passed
    // to ResourceUtil.asResource as it is.
    URL resourceURL = getLoader().findResource(name);
    return ResourceUtil.asResource(resourceURL);
  }

  public Resource[] getLocalResources(String name) {
    Enumeration resourcesEnum = ResourceUtil.toEnumeration(ResourceUtil.findResources(getLoader(), name));
    return ResourceUtil.asResources(resourcesEnum);
  }
  
}
