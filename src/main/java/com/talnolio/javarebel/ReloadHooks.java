/*
 * Declares an interface that adds no members to ObjectCollection.
 */
package com.talnolio.javarebel;

public interface ReloadHooks extends ObjectCollection {

}
