/*
 * Declares an empty public subclass of sun.reflect.RebelInternalMagicAccessor.
 */
package com.talnolio.javarebel;

import sun.reflect.RebelInternalMagicAccessor;

public class RebelSupportClass extends RebelInternalMagicAccessor {
}
