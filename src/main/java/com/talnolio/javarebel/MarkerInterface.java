/*
 * An empty interface with no methods, usable only as a type tag.
 */
package com.talnolio.javarebel;

public interface MarkerInterface {
}
