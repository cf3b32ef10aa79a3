/*
 * Finds resources through a weakly held class loader. Each lookup runs in doPrivileged under the
 * access control context captured when the source was created, so lookups carry the creator's
 * permissions rather than the caller's. Each URL found is wrapped as a RestrictedResource bound to
 * that same context.
 */
package org.zeroturnaround.javarebel.integration.generic;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.support.BaseClassResourceSource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * <p> Simple {@link org.zeroturnaround.javarebel.integration.support.BaseClassResourceSource} implementation. Searches
 * for resources using specified classloader in restricted mode.</p>
 */
public class RestrictedClassResourceSource extends BaseClassResourceSource {

  private final AccessControlContext acc;
  /**
   * This is a weak reference so that the source does not keep the class loader reachable.
   */
  private final WeakReference classloader;

  /**
   * <p> Creates instance of revisable source for this classloader.</p>
   * @param classloader classloader
   */
  public RestrictedClassResourceSource(ClassLoader classloader) {
    this.classloader = new WeakReference(classloader);
    // The context is captured once, at construction. Every later lookup, and every resource
    // returned, uses it.
    acc = AccessController.getContext();
  }

  public Resource getLocalResource(final String name) {
    URL url = (URL)AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        return ResourceUtil.findResource(getClassloader(), name);
      }
    }, acc);

    if (url == null) {
      return null;
    }
    // A found URL is turned into a Resource and then wrapped so that later access to it is also
    // restricted by acc.
    return RestrictedResource.newInstance(acc, ResourceUtil.asResource(url));
  }

  public Resource[] getLocalResources(final String name) {
    URL [] urls = (URL[])AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        return ResourceUtil.findResources(getClassloader(), name);
      }
    }, acc);

    // A null lookup result is passed on as null, while an empty array gives an empty Resource
    // array.
    if (urls == null) {
      return null;
    }
    Resource[] resources = new Resource[urls.length];
    for (int i = 0; i < urls.length; i++) {
      URL url = urls[i];
      resources[i] = RestrictedResource.newInstance(acc, ResourceUtil.asResource(url));
    }
    return resources;
  }

  final ClassLoader getClassloader() {
    return (ClassLoader)classloader.get();
  }
}
