/*
 * Map key that compares wrapped objects by reference and hashes by identity, ignoring their own
 * equals and hashCode.
 */
package com.talnolio.javarebel;

class IdentityKey {
  private final Object obj;
  public IdentityKey(Object obj) {
    this.obj = obj;
  }
  public int hashCode() {
    return System.identityHashCode(obj);
  }
  public boolean equals(Object other) {
    return other instanceof IdentityKey && obj == ((IdentityKey) other).obj;
  }    
}
