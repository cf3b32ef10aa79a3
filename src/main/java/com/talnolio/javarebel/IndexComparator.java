/*
 * Orders MethodInfo objects by ascending key id, and objects with equal ids compare as equal.
 */
package com.talnolio.javarebel;

import java.util.Comparator;

class IndexComparator implements Comparator {
  private final ProxyClassWriter owner;

  IndexComparator(ProxyClassWriter parent) {
    this.owner = parent;
  }

  public int compare(Object o1, Object o2) {
    int i1 = ((MethodInfo) o1).getKeyId();
    int i2 = ((MethodInfo) o2).getKeyId();
    return i1 < i2 ? -1 : (i1 == i2 ? 0 : 1);
  }
}
