package com.talnolio.javarebel;

/**
 * Whether the command center session is initialized; cleared on close and on a 401 reply.
 */
public class SessionState {
  public static volatile boolean initialized = false;
}
