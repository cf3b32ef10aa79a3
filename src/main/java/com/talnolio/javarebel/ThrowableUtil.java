package com.talnolio.javarebel;

public class ThrowableUtil {
  /** The error as the command center shows it: its type and message. */
  public static Object describe(Throwable t) {
    return t.toString();
  }
}
