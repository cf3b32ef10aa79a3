package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

/**
 * Method name and descriptor are pooled as one key id, and exceptions and signature are held as
 * interned string ids.
 */
public class MethodInfo {
  private int access;
  private final Integer keyId;
  private Integer[] exceptionIds;
  private Integer signatureId;

  /**
   * Access is left at 0 when only this constructor is used.
   */
  public MethodInfo(String name, String annotationSet) {
    this.keyId = MemberPool.internKey(name, annotationSet);
  }

  public MethodInfo(int access, String name, String alias) {
    this(name, alias);
    this.access = access;
  }

  public MethodInfo(int access, String name, String decorators, String[] exceptions) {
    this(access, name, decorators);
    // A null exceptions array stays null, and getExceptions then returns null.
    this.exceptionIds = NameHash.internAll(exceptions);
  }

  public MethodInfo(int access, String name, String annotationSet, String signature, String[] exceptions) {
    this(access, name, annotationSet);
    this.exceptionIds = NameHash.internAll(exceptions);
    this.signatureId = NameHash.intern(signature);
  }

  public String getDescriptor() {
    return MemberPool.getKeyDescriptor(this.keyId);
  }

  public String getName() {
    return MemberPool.getKeyName(this.keyId);
  }

  public int getAccess() {
    return this.access;
  }

  public String[] getExceptions() {
    return NameHash.lookupAll(this.exceptionIds);
  }

  public String getSignature() {
    return NameHash.lookup(this.signatureId);
  }

  public int getKeyId() {
    // Unboxes the pooled id, so this is the same index MemberPool uses.
    return this.keyId.intValue();
  }

  public MethodInfo remap(String name) {
    return MethodRemapper.remapMethod(name, this);
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(Modifier.toString(this.access));
    sb.append(" ");
    sb.append(DescriptorUtil.getReturnType(getDescriptor()));
    sb.append(" ");
    sb.append(getName());
    sb.append("(");
    DescriptorUtil[] params = DescriptorUtil.getArgumentTypes(getDescriptor());
    for (int i = 0; i < params.length; i++) {
      sb.append(params[i]);
      if (i != params.length - 1) {
        sb.append(", ");
      }
    }
    sb.append(")");

    String[] exceptions = getExceptions();
    // Exception names follow a " throws " keyword after ")".
    if (exceptions != null && exceptions.length > 0) {
      sb.append(" throws ");
      for (int i = 0; i < exceptions.length; i++) {
        sb.append(exceptions[i]);
        if (i != exceptions.length - 1) {
          sb.append(", ");
        }
      }
    }
    return sb.toString();
  }

  /**
   * Like FieldInfo, identity is name plus descriptor only; access, exceptions and signature are
   * ignored.
   */
  public int hashCode() {
    return this.keyId.hashCode();
  }

  public boolean equals(Object obj) {
    if (this == obj) return true;

    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;

    MethodInfo other = (MethodInfo)obj;
    if (this.keyId == null) {
      if (other.keyId != null) return false;
    } else if (!this.keyId.equals(other.keyId)) return false;

    return true;
  }
}
