/*
 * Drops a class's entry from ReflectionHelper.modifierCache whenever any class event is reported
 * for it.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;

final class ModifierCacheClassListener implements ClassEventListener {
  public int priority() {
    return Integer.MAX_VALUE; 
  }

  public void onClassEvent(int eventType, Class klass) {
    ReflectionHelper.modifierCache.remove(klass);
  }
}
