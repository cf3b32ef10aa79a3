package com.talnolio.javarebel;

/**
 * Thrown to stop reading a class once its version is known to be supported.
 */
class ClassReadAbortException extends RuntimeException {
}
