/*
 * Reinitializes, through its owner, any class whose fully qualified name equals the given name,
 * whatever the event type.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;

class NamedClassListener implements ClassEventListener {
  private final String              className;

  private final SDKReloaderImpl owner;

  NamedClassListener(SDKReloaderImpl owner, String className) {
    this.owner = owner;
    this.className = className;
  }

  public void onClassEvent(int eventType, Class klass) {
    if (klass.getName().equals(className)) {
      owner.reinitClass(klass);
    }
  }

  /**
   * This is the largest int, so ListenerEntryComparator sorts it ahead of every listener with a
   * lower priority.
   */
  public int priority() {
    return Integer.MAX_VALUE;
  }
}
