package org.zeroturnaround.javarebel.integration.jboss5;

import org.zeroturnaround.javarebel.Resource;

/**
 * Implemented by the instrumented BaseClassLoader and called back from JBoss5ResourceUtil.
 */
public interface JBoss5ResourceSource {
  Resource getJBoss5LocalResource(String resourcePath);
  Resource[] getJBoss5LocalResources(String resourcePath);
}
