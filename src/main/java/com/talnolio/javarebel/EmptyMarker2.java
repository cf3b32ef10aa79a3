package com.talnolio.javarebel;

/**
 * Empty marker class.
 */
class EmptyMarker2 {
}
