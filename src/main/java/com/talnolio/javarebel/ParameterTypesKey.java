/*
 * Wraps a constructor's parameter types as a key whose equality and hash depend on the types and
 * their order.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Constructor;
import java.util.Arrays;

class ParameterTypesKey {

  private Class[] parameterTypes;

  private ParameterTypesKey(Constructor constructor) {
    this(constructor.getParameterTypes());
  }

  private ParameterTypesKey(Class[] parameterTypes) {
    // A null array becomes empty, so null and no-argument signatures compare equal and both hash
    // to 1.
    this.parameterTypes = (parameterTypes == null) ? new Class[0] : parameterTypes;
  }

  public int hashCode() {
    final int prime = 31;
    int result = 1;
    for (int i = 0; i < this.parameterTypes.length; i++) {
      // Folding element hashes in order with factor 31 agrees with Arrays.equals, so equal keys
      // get equal hashes.
      result = prime * result + this.parameterTypes[i].hashCode();
    }
    return result;
  }

  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    ParameterTypesKey other = (ParameterTypesKey) obj;
    if (!Arrays.equals(this.parameterTypes, other.parameterTypes))
      return false;
    return true;
  }

}
