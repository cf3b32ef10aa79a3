package com.talnolio.javarebel;

/**
 * Type of the extra parameter that marks the constructors added to a proxy class.
 */
public final class ConstructorMarker {
  private ConstructorMarker() {
  }
}
