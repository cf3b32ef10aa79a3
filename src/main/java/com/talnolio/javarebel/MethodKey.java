package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Map key of a method: its name and parameter types.
 */
class MethodKey {
  private final String name;
  private final Class[] parameterTypes;

  MethodKey(Method method) {
    this.name = method.getName();
    this.parameterTypes = method.getParameterTypes();
  }

  public boolean equals(Object o) {
    if (!(o instanceof MethodKey)) {
      return false;
    }
    MethodKey other = (MethodKey) o;
    return name.equals(other.name) && Arrays.equals(parameterTypes, other.parameterTypes);
  }

  public int hashCode() {
    return name.hashCode() * 31 + Arrays.hashCode(parameterTypes);
  }
}
