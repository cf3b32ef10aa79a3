package com.talnolio.javarebel;

/**
 * Joins both hook interfaces under one type and adds no members of its own.
 */
public interface RebelMarker extends ClassLoaderHooks, ReloadHooks
{

}
