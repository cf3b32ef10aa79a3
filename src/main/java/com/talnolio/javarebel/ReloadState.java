package com.talnolio.javarebel;

import com.talnolio.javarebel.java4.RuntimeInstall;

/**
 * Whether the agent has finished starting up (RuntimeInstall.premain returned).
 */
public class ReloadState {
  public static boolean isReady() {
    return RuntimeInstall.premain_called;
  }
}
