/*
 * Gives each thread its own value, which starts as a new empty Stack on that thread's first get.
 */
package com.talnolio.javarebel;

import java.util.Stack;

class CircularityTracker extends ThreadLocal {

  private final ReloadableClass owner;

  CircularityTracker(ReloadableClass owner) {
    this.owner = owner;
  }

  protected Object initialValue() {
    return new Stack();
  }
}
