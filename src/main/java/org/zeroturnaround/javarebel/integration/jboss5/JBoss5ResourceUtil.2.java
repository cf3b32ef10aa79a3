package org.zeroturnaround.javarebel.integration.jboss5;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.zeroturnaround.javarebel.Resource;

public class JBoss5ResourceUtil {
  
  public static Resource getLocalResource(final JBoss5ResourceSource source, final String resourcePath, AccessControlContext context) {
    // doPrivileged limits permissions to the given context together with this code's own, during
    // the lookup.
    return (Resource) AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        return source.getJBoss5LocalResource(resourcePath);
      }
    }, context);
  }
  
  public static Resource[] getLocalResources(final JBoss5ResourceSource source, final String resourcePath, AccessControlContext context) {
    // A null from getJBoss5LocalResources, meaning no resources, is passed through unchanged.
    return (Resource[]) (Resource[]) AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        return source.getJBoss5LocalResources(resourcePath);
      }
    }, context);
  }
}
