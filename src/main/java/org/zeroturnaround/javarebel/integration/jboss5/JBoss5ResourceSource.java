/*
 * Path-based lookups that BaseClassLoaderCBP adds to loaders and that JBoss5ResourceUtil invokes.
 */
package org.zeroturnaround.javarebel.integration.jboss5;

import org.zeroturnaround.javarebel.Resource;

public interface JBoss5ResourceSource {
  Resource getJBoss5LocalResource(String resourcePath);
  Resource[] getJBoss5LocalResources(String resourcePath);
}
