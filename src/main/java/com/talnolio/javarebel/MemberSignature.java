/*
 * Holds a member's name, access flags and descriptor, and sorts by name and then by descriptor;
 * the access flags play no part in the order.
 */
package com.talnolio.javarebel;

class MemberSignature implements Comparable {
  final String name;
  final int access;
  final String descriptor;

  MemberSignature(final String name, final int access, final String descriptor) {
    this.name = name;
    this.access = access;
    this.descriptor = descriptor;
  }

  public int compareTo(final Object o) {
    MemberSignature item = (MemberSignature) o;
    int result = name.compareTo(item.name);
    if (result == 0) {
      result = descriptor.compareTo(item.descriptor);
    }
    return result;
  }
}
