package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.util.Arrays;

/** Lookup key of a method: its name and parameter types, whatever its return type. */
class MethodSignature {
  private final String name;
  private final Class[] parameterTypes;

  MethodSignature(Method method) {
    this(method.getName(), method.getParameterTypes());
  }

  MethodSignature(String name, Class[] parameterTypes) {
    this.name = name;
    this.parameterTypes = parameterTypes;
  }

  public boolean equals(Object o) {
    if (!(o instanceof MethodSignature)) {
      return false;
    }
    MethodSignature other = (MethodSignature) o;
    return name.equals(other.name) && Arrays.equals(parameterTypes, other.parameterTypes);
  }

  public int hashCode() {
    return name.hashCode() * 31 + Arrays.hashCode(parameterTypes);
  }
}
