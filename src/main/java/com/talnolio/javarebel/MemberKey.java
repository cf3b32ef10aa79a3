package com.talnolio.javarebel;

import java.util.Arrays;

/**
 * Name, return or field type, and parameter types are each stored as NameHash ids, so equal
 * members compare by small integers.
 */
class MemberKey {
  public final Integer nameId;
  public final Integer typeId;
  public Integer[] paramIds;

  public MemberKey(String name, String descriptor) {
    this.nameId = NameHash.intern(name);

    // Method descriptors start with "("; e.g. "(ILjava/lang/String;)V" gives params [I,
    // Ljava/lang/String;] and type V. An empty descriptor throws here.
    if (descriptor.charAt(0) == '(') {
      this.typeId = NameHash.intern(DescriptorUtil.getReturnType(descriptor).getDescriptor());
      DescriptorUtil[] params = DescriptorUtil.getArgumentTypes(descriptor);
      this.paramIds = new Integer[params.length];
      for (int i = 0; i < params.length; i++) {
        this.paramIds[i] = NameHash.intern(params[i].getDescriptor());
      }
    } else {
      // Field descriptors leave paramIds null, so a field "V" and a method "()V", whose params are
      // an empty array, never compare equal.
      this.typeId = NameHash.intern(descriptor);
    }
  }

  public String getKey() {
    return getName() + getDescriptor();
  }

  public String getName() {
    return NameHash.lookup(this.nameId);
  }

  public String getDescriptor() {
    if (this.paramIds != null) {
      // Rebuilds the descriptor from its parts, so it round-trips the one given to the
      // constructor.
      return "(" + joinStrings(NameHash.lookupAll(this.paramIds)) + ')'
             + NameHash.lookup(this.typeId);
    } else {
      return NameHash.lookup(this.typeId);
    }
  }

  private static String joinStrings(String[] array) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < array.length; i++) {
      sb.append(array[i]);
    }
    return sb.toString();
  }

  public int hashCode() {
    int prime = 31;
    int result = 1;
    result = 31 * result + (this.nameId == null ? 0 : this.nameId.hashCode());
    // Same formula as Arrays.hashCode, so the hash agrees with the Arrays.equals check in equals.
    result = 31 * result + arrayHash(this.paramIds);
    result = 31 * result + (this.typeId == null ? 0 : this.typeId.hashCode());
    return result;
  }

  private static int arrayHash(Object[] array) {
    int prime = 31;
    if (array == null) {
      return 0;
    }
    int result = 1;
    for (int index = 0; index < array.length; index++) {
      result = prime * result + (array[index] == null ? 0 : array[index].hashCode());
    }
    return result;
  }

  public boolean equals(Object obj) {
    if (this == obj) return true;

    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;

    MemberKey other = (MemberKey)obj;
    if (this.nameId == null) {
      if (other.nameId != null) return false;
    } else if (!this.nameId.equals(other.nameId)) return false;

    if (!Arrays.equals(this.paramIds, other.paramIds)) return false;

    if (this.typeId == null) {
      if (other.typeId != null) return false;
    } else if (!this.typeId.equals(other.typeId)) return false;

    return true;
  }
}
