/*
 * Stand-in for JBoss EL's org.jboss.el.util.ReflectionUtil, which Maven Central does not serve.
 * Only what ReflectionUtilCBP and ReflectionUtilMethodCacheCBP patch: a static lookup taking the
 * class first, and the nested MethodCache with its map.
 */
package org.jboss.el.util;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ReflectionUtil {

  private static final MethodCache cache = new MethodCache();

  public static Method findMethod(Class type, String name) throws NoSuchMethodException {
    String key = type.getName() + "." + name;
    Method m = (Method) cache.methods.get(key);
    if (m == null) {
      m = type.getMethod(name);
      cache.methods.put(key, m);
    }
    return m;
  }

  public static class MethodCache {
    final Map methods = new HashMap();
  }
}
