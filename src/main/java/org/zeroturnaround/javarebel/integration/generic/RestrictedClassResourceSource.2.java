package org.zeroturnaround.javarebel.integration.generic;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.support.BaseClassResourceSource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * Resource lookups run under the access control context captured when the source was created.
 */
public class RestrictedClassResourceSource extends BaseClassResourceSource {

  private final AccessControlContext acc;
  private final WeakReference classloader;

  public RestrictedClassResourceSource(ClassLoader classloader) {
    // Held weakly so the source does not keep the loader alive; after collection getClassloader
    // returns null.
    this.classloader = new WeakReference(classloader);
    // Lookups later run with the permissions of the code that constructed this source, not those
    // of the caller.
    this.acc = AccessController.getContext();
  }

  /**
   * Finds the named resource in this classloader using the saved access control context.
   */
  public Resource getLocalResource(String name) {
    URL url = (URL) AccessController.doPrivileged(new RestrictedClassResourceSource$1(this, name), this.acc);
    if (url == null) {
      return null;
    }
    // The returned resource is wrapped with the same saved context.
    return RestrictedResource.newInstance(this.acc, ResourceUtil.asResource(url));
  }

  /**
   * Finds all resources with the given name in this classloader using the saved access control context.
   */
  public Resource[] getLocalResources(String name) {
    URL[] urls = (URL[]) (URL[]) AccessController.doPrivileged(new RestrictedClassResourceSource$2(this, name), this.acc);
    // A null lookup result is returned as null rather than as an empty array.
    if (urls == null) {
      return null;
    }
    Resource[] resources = new Resource[urls.length];
    for (int i = 0; i < urls.length; i++) {
      URL url = urls[i];
      resources[i] = RestrictedResource.newInstance(this.acc, ResourceUtil.asResource(url));
    }
    return resources;
  }

  final ClassLoader getClassloader() {
    return (ClassLoader) this.classloader.get();
  }


}
