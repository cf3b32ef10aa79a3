/*
 * Unchecked exception that carries an HTTP status code alongside its message, read back through
 * getCode.
 */
package com.talnolio.javarebel;

class HttpStatusException extends RuntimeException {

  private final int code;

  public HttpStatusException(int code, String message) {
    super(message);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
