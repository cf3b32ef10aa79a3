package com.talnolio.javarebel;

/**
 * A class resolved by AccessResolver, passed back to it for member lookups.
 */
public class ResolvedClass {
  final Class type;

  ResolvedClass(Class type) {
    this.type = type;
  }
}
