/*
 * Pairs a class event listener with its priority and registration order, which are the two keys
 * ListenerEntryComparator sorts by.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;

class ListenerEntry {

  private final Object  listener;

  private final int     priority;

  private final int     order;

  public ListenerEntry(Object group, int order) {
    this.listener = group;
    this.priority = priorityOf(SDKReloaderImpl.unwrapCELRef(group));
    this.order = order;
  }

  /**
   * The priority is read once, at construction, so a later change in what priority() returns does
   * not reorder the entry. A null listener gets 0.
   */
  private static int priorityOf(ClassEventListener cfl) {
    int priority = 0;
    if (cfl != null) {
      try {
        priority = cfl.priority();
      } catch (AbstractMethodError e) {
        // listener implementation without priority(), keep default
      }
    }
    return priority;
  }

  public int getOrder() {
    return order;
  }

  public int getPriority() {
    return priority;
  }

  public ClassEventListener getListener() {
    return SDKReloaderImpl.unwrapCELRef(listener);
  }
}
