/*
 * Gives each thread its own StateCounter on first get, backing RebelState.redefine.
 */
package com.talnolio.javarebel;

final class RedefineStateLocal extends ThreadLocal {
    
  protected Object initialValue() {
    return new StateCounter();
  }

}
