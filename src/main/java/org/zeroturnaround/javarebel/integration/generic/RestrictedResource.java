package org.zeroturnaround.javarebel.integration.generic;

import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.zeroturnaround.javarebel.Resource;

/**
 * A resource whose reads run privileged within a given access control context.
 */
public class RestrictedResource implements Resource {

  private final AccessControlContext acc;
  private final Resource target;

  private RestrictedResource(AccessControlContext acc, Resource target) {
    this.acc = acc;
    this.target = target;
  }

  /**
   * Null gives null.
   */
  public static Resource newInstance(AccessControlContext acc, Resource target) {
    if (target == null) return null;
    return new RestrictedResource(acc, target);
  }

  public Resource getTarget() {
    return target;
  }

  public byte[] getBytes() {
    return (byte[]) AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        return target.getBytes();
      }
    }, acc);
  }

  public long lastModified() {
    return ((Long) AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        return Long.valueOf(target.lastModified());
      }
    }, acc)).longValue();
  }

  public URL toURL() {
    return (URL) AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        return target.toURL();
      }
    }, acc);
  }

  public String toString() {
    return target.toString();
  }

}
