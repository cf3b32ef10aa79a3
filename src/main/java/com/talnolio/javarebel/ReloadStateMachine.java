/*
 * Tracks one loader's load cycle so that initialization and reload each run once. The begin
 * methods claim a step and the finish methods complete it. endLoad resets the state to new, or
 * defers the reset while a step runs.
 */
package com.talnolio.javarebel;

class ReloadStateMachine {
  // 0 = new, 1 = loading, 2 = loaded, 3 = reloading, 4 = reloaded
  private int state;
  private boolean pending;

  synchronized boolean beginLoad() {
    if (state == 0) {
      state = 1;
      return true;
    }
    return false;
  }
  
  synchronized void finishLoad() {
    state = 2;
    if (pending) {
      state = 0;
      pending = false;
    }
  }
  
  synchronized boolean beginReload() {
    if (state == 2) {
      state = 3;
      return true;
    }
    return false;
  }
  
  synchronized void finishReload() {
    state = 4;
    if (pending) {
      state = 0;
      pending = false;
    }
  }
  
  synchronized void endLoad() {
    // For example, endLoad while reloading (state 3) sets pending, and finishReload then returns
    // the state to 0.
    pending = (state == 1) || (state == 3);
    if (!pending) {
      state = 0;
    }
  }
}
