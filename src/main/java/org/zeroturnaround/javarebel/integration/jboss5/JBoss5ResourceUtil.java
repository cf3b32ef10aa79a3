/*
 * Runs JBoss5ResourceSource lookups through AccessController.doPrivileged with a caller-supplied
 * AccessControlContext and returns their results unchanged.
 */
package org.zeroturnaround.javarebel.integration.jboss5;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.zeroturnaround.javarebel.Resource;

public class JBoss5ResourceUtil {

  /**
   * The action's permissions are limited by acc, and a null from the source passes through as
   * null.
   */
  public static Resource getLocalResource(final JBoss5ResourceSource source, final String resourcePath, AccessControlContext acc) {
    return (Resource) AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        return source.getJBoss5LocalResource(resourcePath);
      }
    }, acc);
  }
  /**
   * Array form of the lookup above; the cast also accepts null.
   */
  public static Resource[] getLocalResources(final JBoss5ResourceSource source, final String resourcePath, AccessControlContext acc) {
    return (Resource[]) (Resource[]) AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        return source.getJBoss5LocalResources(resourcePath);
      }
    }, acc);
  }
}
