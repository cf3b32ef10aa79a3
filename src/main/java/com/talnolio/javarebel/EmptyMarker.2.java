package com.talnolio.javarebel;

/**
 * Declares no members and holds no state or behaviour.
 */
class EmptyMarker
{
}
