package com.talnolio.javarebel;

public class ReloadException extends RuntimeException {
  public ReloadException(String msg) {
    super(msg);
  }
}
