package org.zeroturnaround.javarebel;

import com.talnolio.javarebel.SDKReloaderImpl;

/**
 * Gives the agent's reloader.
 */
public class ReloaderFactory {

  private static final Reloader instance = new SDKReloaderImpl();

  public static Reloader getInstance() {
    return instance;
  }
}
