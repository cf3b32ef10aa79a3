package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * The public declared methods of one class by MethodSignature.
 */
class PublicDeclaredMethodCache {
  private final Map methods;

  public PublicDeclaredMethodCache(Map methods) {
    this.methods = methods;
  }

  public Method find(MethodSignature sig) {
    return (Method) methods.get(sig);
  }
}
