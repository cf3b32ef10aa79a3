package com.talnolio.javarebel;

import java.util.Arrays;

import org.zeroturnaround.javarebel.ClassEventListener;

/**
 * Evicts the method caches of the class on every class event. Public-method entries of all
 * subtypes go too, because their lists include inherited methods.
 */
final class ClassReloadListener implements ClassEventListener {
  public void onClassEvent(int eventType, Class klass) {
    MethodLookup.globalClassToDeclaredMethodCache.remove(klass);
    MethodLookup.globalClassToPublicDeclaredMethodCache.remove(klass);
    Object[] keys = Arrays.asList(MethodLookup.globalClassToPublicMethodCache.keySet().toArray()).toArray();
    for (int i = 0; i < keys.length; i++) {
      Class subClass = (Class) keys[i];
      if (klass.isAssignableFrom(subClass)) {
        MethodLookup.globalClassToPublicMethodCache.remove(subClass);
      }
    }
  }

  public int priority() {
    return Integer.MAX_VALUE;
  }
}
