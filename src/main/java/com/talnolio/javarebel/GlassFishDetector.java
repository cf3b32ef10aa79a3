/*
 * Decides once, at class load, whether the JVM was started through the GlassFish 2.x main class,
 * and logs the answer.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.java4.RuntimeInstall;

/**
 * Detects whether the JVM runs GlassFish 2.x.
 */
class GlassFishDetector {

  public static final boolean isGlassFish = detectGlassFish();

  private static boolean detectGlassFish() {
    boolean result = "com.sun.enterprise.server.PEMain".equals(RuntimeInstall.main_class_name);
    RebelLog.log("GlassFish 2.x detected: " + result);
    return result;
  }
}
