package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The declared methods of one class as reflection shows them, keyed by MethodKey, with the
 * methods of the previous shape kept as a fallback.
 */
class DeclaredMethodCache {
  private final Method[] methods;
  private final Map lookup;
  private final Map bySignature = new HashMap();

  public DeclaredMethodCache(Map methods, Map fallback) {
    this.methods = (Method[]) methods.values().toArray(new Method[methods.size()]);
    this.lookup = methods;
    index(fallback);
    index(methods);
  }

  private void index(Map methods) {
    for (Iterator i = methods.values().iterator(); i.hasNext();) {
      Method m = (Method) i.next();
      MethodSignature sig = new MethodSignature(m);
      Method found = (Method) bySignature.get(sig);
      // for equal signatures keep the most specific return type
      if (found == null || found.getReturnType().isAssignableFrom(m.getReturnType()))
        bySignature.put(sig, m);
    }
  }

  /**
   * Returns a copy, so callers cannot change the cached array.
   */
  public Method[] getMethods() {
    Method[] result = new Method[methods.length];
    System.arraycopy(methods, 0, result, 0, methods.length);
    return result;
  }

  public Map getLookup() {
    return lookup;
  }

  public Method find(MethodSignature sig) {
    return (Method) bySignature.get(sig);
  }
}
