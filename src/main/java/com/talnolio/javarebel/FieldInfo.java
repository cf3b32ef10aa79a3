package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

/**
 * Field name and descriptor are stored as one pooled key id; access and signature sit beside it.
 */
public class FieldInfo {

  private final int access;
  private final Integer keyId;
  private Integer signatureId;

  public FieldInfo(int access, String name, String annotationSet) {
    this.access = access;
    this.keyId = MemberPool.internKey(name, annotationSet);
  }

  public FieldInfo(int access, String name, String annotationSet, String signature) {
    this(access, name, annotationSet);
    // Signature stays null unless this constructor is used, and getSignature then returns null.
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

  public String getSignature() {
    return NameHash.lookup(this.signatureId);
  }

  public String toString() {
    return Modifier.toString(this.access) + " " + DescriptorUtil.parse(getDescriptor()) + " " + getName();
  }

  /**
   * Hash and equality use only the key id, so access flags and signature never affect set or map
   * membership.
   */
  public int hashCode() {
    return this.keyId.hashCode();
  }

  public boolean equals(Object obj) {
    if (this == obj) return true;

    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;

    FieldInfo other = (FieldInfo)obj;
    if (this.keyId == null) {
      if (other.keyId != null) return false;
    } else if (!this.keyId.equals(other.keyId)) return false;

    return true;
  }
}
