package com.talnolio.javarebel;

/**
 * The class-loader side of the hooks that RebelMarker joins; it declares no members.
 */
public interface ClassLoaderHooks {

}
