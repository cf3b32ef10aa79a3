/*
 * Sorts higher priority first, so priority 5 comes before priority 2, and breaks ties by ascending
 * registration order.
 */
package com.talnolio.javarebel;

import java.util.Comparator;

class ListenerEntryComparator implements Comparator {
  public int compare(Object object1, Object object2) {
    ListenerEntry se1 = (ListenerEntry) object1;
    ListenerEntry se2 = (ListenerEntry) object2;
    int p1 = se1.getPriority();
    int p2 = se2.getPriority();
    int dir = p1 < p2 ? 1 : (p1 == p2 ? 0 : -1);
    if (dir != 0) {
      return dir;
    }
    // A TreeSet drops an entry that compares equal to one it already holds, so entries with equal
    // priority need distinct order values.
    return se1.getOrder() - se2.getOrder();
  }
}
