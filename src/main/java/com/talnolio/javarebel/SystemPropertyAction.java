/*
 * A privileged action whose run returns the named system property, or null when it is unset.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedAction;

final class SystemPropertyAction
        implements PrivilegedAction {
    private final String propertyName;

    SystemPropertyAction(String propertyName) {
        this.propertyName = propertyName;
    }

    public Object run() {
        return System.getProperty(this.propertyName);
    }
}
