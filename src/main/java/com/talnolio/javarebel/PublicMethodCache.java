package com.talnolio.javarebel;

import java.lang.reflect.Method;

/**
 * The public methods of one class, declared and inherited.
 */
class PublicMethodCache {
  private final Method[] methods;

  public PublicMethodCache(Method[] methods) {
    this.methods = methods;
  }

  /**
   * Returns a copy, so callers cannot change the cached array.
   */
  public Method[] getMethods() {
    Method[] result = new Method[methods.length];
    System.arraycopy(methods, 0, result, 0, methods.length);
    return result;
  }
}
