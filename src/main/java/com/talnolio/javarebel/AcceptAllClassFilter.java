/*
 * Class identity filter that matches every class, whatever the loader or name.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassIdentityFilter;

final class AcceptAllClassFilter implements ClassIdentityFilter {
  public boolean matches(ClassLoader loader, String internalClassName) {
    return true;
  }
}
