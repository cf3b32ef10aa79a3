/*
 * Declares an empty public class with no fields or methods.
 */
package com.talnolio.javarebel;

public class RebelMarker2 {
}
