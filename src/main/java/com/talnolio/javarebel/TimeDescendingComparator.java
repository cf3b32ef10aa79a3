/*
 * Sorts ProfileNodes by time, largest first, returning -1, 1 or 0; buildReport uses it for the
 * flat list, so times 3, 7, 7 become 7, 7, 3.
 */
package com.talnolio.javarebel;

import java.util.Comparator;

class TimeDescendingComparator implements Comparator {

  private final ProfileNode node;

  TimeDescendingComparator(ProfileNode node) {
    this.node = node;
  }

  public int compare(Object o1, Object o2) {
    ProfileNode child1 = (ProfileNode) o1;
    ProfileNode child2 = (ProfileNode) o2;
    if (child1.time > child2.time) {
      return -1;
    } else if (child2.time > child1.time) {
      return 1;
    } else {
      return 0;
    }
  }
}
