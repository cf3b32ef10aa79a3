/*
 * Unchecked exception for bootstrap failures; the four constructors pass message and cause
 * straight to RuntimeException.
 */
package com.talnolio.javarebel;

public class BootstrapException extends RuntimeException {
    public BootstrapException() {
        super();
    }

    public BootstrapException(String s) {
        super(s);
    }

    public BootstrapException(Throwable cause) {
        super(cause);
    }

    public BootstrapException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
