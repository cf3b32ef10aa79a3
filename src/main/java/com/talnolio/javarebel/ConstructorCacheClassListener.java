/*
 * On every class event, whatever its type, removes that class's entry from the shared
 * ConstructorCacheRegistry.globalClassToConstructorCache.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;

final class ConstructorCacheClassListener implements ClassEventListener {
    public int priority() {
      return Integer.MAX_VALUE; 
    }

    public void onClassEvent(int eventType, Class klass) {
      ConstructorCacheRegistry.globalClassToConstructorCache.remove(klass);
    }
};
