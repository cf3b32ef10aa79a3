package com.talnolio.javarebel;

/**
 * Declares no members, so instances carry no state.
 */
class EmptyMarker {}
