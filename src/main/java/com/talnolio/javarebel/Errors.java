package com.talnolio.javarebel;

public class Errors {
  /** An unchecked exception to throw in place of t. */
  public static RuntimeException wrap(Throwable t) {
    return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t.getMessage(), t);
  }
}
