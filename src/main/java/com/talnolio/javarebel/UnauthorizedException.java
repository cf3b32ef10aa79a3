/*
 * Unchecked exception for a 401 reply; creating one clears SessionState.initialized, so the next
 * connect repeats the handshake.
 */
package com.talnolio.javarebel;

public class UnauthorizedException extends RuntimeException {
  public UnauthorizedException(String message) {
    super(message);
    SessionState.initialized = false;
  }
}
