/*
 * Exposes the protected getClassContext, which returns the classes on the current call stack.
 */
package com.talnolio.javarebel;

class ClassContextSecurityManager extends SecurityManager {

  Class[] getContextClasses() {
    return getClassContext();
  }
}
