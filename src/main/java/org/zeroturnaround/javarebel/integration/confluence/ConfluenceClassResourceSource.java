/*
 * Serves a class loader's own resources to the reloading integration by resolving names through
 * ResourceUtil against the wrapped loader and wrapping each URL found in a URLResource.
 * JarClassLoaderCBP creates one of these for each instrumented loader and registers it together
 * with that loader.
 */
package org.zeroturnaround.javarebel.integration.confluence;

import java.net.URL;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.support.URLResource;

public class ConfluenceClassResourceSource implements ClassResourceSource {

  private ClassLoader classloader;

  public ConfluenceClassResourceSource(ClassLoader classloader) {
    this.classloader = classloader;
  }

  public Resource getLocalResource(String path) {
    URL url = ResourceUtil.findResource(classloader, path);
    if (url != null) {
      return new URLResource(url);
    }

    return null;
  }

  public Resource[] getLocalResources(String path) {
    // A null from ResourceUtil passes through as null, not as an empty array; otherwise there is
    // one URLResource per URL, in the same order.
    URL urls[] = ResourceUtil.findResources(classloader, path);
    if (urls != null) {
      URLResource resources[] = new URLResource[urls.length];
      for (int i = 0; i < urls.length; i++) {
        resources[i] = new URLResource(urls[i]);
      }
      return resources;
    }

    return null;
  }

  public Resource getClassResource(String className) {
    // A binary class name becomes a resource path, e.g. a.b.C turns into a/b/C.class.
    URL url = ResourceUtil.findResource(classloader, className.replace('.', '/') + ".class");
    if (url != null) {
      return new URLResource(url);
    }

    return null;
  }
}
