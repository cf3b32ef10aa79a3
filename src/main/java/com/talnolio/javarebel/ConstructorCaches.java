/*
 * Pairs a constructor map with a secondary map and hands both back by reference; only the
 * constructor map's values feed the array view.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Constructor;
import java.util.Map;

class ConstructorCaches {
  
  private Map constructorMap;
  private Map secondaryMap;
  
  public ConstructorCaches(Map pConstructorMap, Map pSecondaryMap) {
    constructorMap = pConstructorMap;
    secondaryMap = pSecondaryMap;
  }
  
  public Constructor[] getConstructors() {
    // Sizing the array to the values collection lets toArray fill it in place; an empty map yields
    // a zero-length array.
    return (Constructor[]) constructorMap.values().toArray(new Constructor[constructorMap.values().size()]);
  }

  public Map getConstructorMap() {
    return constructorMap;
  }
  
  public Map getSecondaryMap() {
    return secondaryMap;
  }
}
