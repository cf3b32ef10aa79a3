package com.talnolio.javarebel;

import java.security.AccessController;

/**
 * Provides access to the classes on the current call stack.
 */
public class CallerClasses {
  /**
   * Created once inside doPrivileged, so the permission check on creating a security manager uses
   * this class's permissions, not the callers'.
   */
  private static final ClassContextSecurityManager resolver = (ClassContextSecurityManager) AccessController.doPrivileged(new SecurityManagerFactory());

  /**
   * @return the classes on the current execution stack, as reported by the security manager's class context.
   */
  public static Class [] getCallerClasses() {
    return resolver.getContextClasses();
  }
}
