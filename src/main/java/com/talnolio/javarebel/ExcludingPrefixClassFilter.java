/*
 * Matches a class only when its name starts with none of the given prefixes. Every prefix is
 * checked, with no early exit, and an empty prefix array matches every class.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassIdentityFilter;

final class ExcludingPrefixClassFilter implements ClassIdentityFilter {
  
  private final String[] prefixes;
  
  ExcludingPrefixClassFilter(String[] prefixes) {
    this.prefixes = prefixes;
  }

  public boolean matches(ClassLoader loader, String internalClassName) {
    boolean result = true;
    for (int i=0; i<prefixes.length; i++) {
      result &= !internalClassName.startsWith(prefixes[i]);
    }
    return result;
  }
}
