/*
 * Unchecked exception that wraps a NoClassDefFoundError as its cause.
 */
package com.talnolio.javarebel;

public class DependencyRuntimeException extends RuntimeException {

  public DependencyRuntimeException(NoClassDefFoundError cause) {
    super(cause);
  }
}
