/*
 * Privileged action that builds the ClassContextSecurityManager used by CallerClasses.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedAction;

final class SecurityManagerFactory implements PrivilegedAction {
  public Object run() {
    return new ClassContextSecurityManager();
  }
}
