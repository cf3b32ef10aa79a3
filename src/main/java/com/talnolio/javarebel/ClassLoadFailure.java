/*
 * Unchecked exception for a class that could not be loaded, optionally wrapping the
 * ClassNotFoundException behind it.
 */
package com.talnolio.javarebel;

public class ClassLoadFailure extends RuntimeException {

    public ClassLoadFailure() {
        super();
    }

    public ClassLoadFailure(String msg) {
        super(msg);
    }

    public ClassLoadFailure(ClassNotFoundException cause) {
        super(cause);
    }
}
