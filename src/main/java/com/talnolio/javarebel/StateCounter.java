package com.talnolio.javarebel;

/**
 * The nesting depth of one thread state of RebelState.
 */
public class StateCounter {
  public int count;
}
