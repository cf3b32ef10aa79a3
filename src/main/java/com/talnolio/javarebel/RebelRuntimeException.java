/*
 * Unchecked exception with no message or cause of its own.
 */
package com.talnolio.javarebel;

public class RebelRuntimeException extends RuntimeException {
}
