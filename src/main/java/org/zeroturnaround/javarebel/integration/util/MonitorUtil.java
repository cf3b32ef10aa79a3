package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-thread re-entrancy marks by key.
 */
public class MonitorUtil {

  private static final ThreadLocal active = new ThreadLocal() {
    protected Object initialValue() {
      return new HashMap();
    }
  };

  public static void enter(String key) {
    Map m = (Map) active.get();
    Integer n = (Integer) m.get(key);
    m.put(key, Integer.valueOf(n == null ? 1 : n.intValue() + 1));
  }

  public static void exit(String key) {
    Map m = (Map) active.get();
    Integer n = (Integer) m.get(key);
    if (n == null || n.intValue() <= 1) m.remove(key);
    else m.put(key, Integer.valueOf(n.intValue() - 1));
  }

  public static boolean isActive(String key) {
    return ((Map) active.get()).containsKey(key);
  }
}
