package com.talnolio.javarebel;

/**
 * Input a cipher cannot process, such as bad padding.
 */
public class CipherException extends Exception {
  public CipherException(String message) {
    super(message);
  }
}
