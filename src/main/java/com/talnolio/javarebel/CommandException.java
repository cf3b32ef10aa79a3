/*
 * Unchecked exception whose message explains why a command was rejected.
 */
package com.talnolio.javarebel;

class CommandException extends RuntimeException {
  public CommandException(String message) {
    super(message);
  }
}
