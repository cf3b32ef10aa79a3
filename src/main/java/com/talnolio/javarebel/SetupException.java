package com.talnolio.javarebel;

public class SetupException extends RuntimeException {
  public SetupException(String message) {
    super(message);
  }
}
