/*
 * Registers an application location with the registry when config checks are on, and logs any
 * failure instead of throwing it.
 */
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.ApplicationIntegration;

/**
 * Allows applications to optionally register themselves with JRebel.
 */
public class ApplicationIntegrationImpl implements ApplicationIntegration {

  public void registerApplication(File location) {
    // Does nothing when checks are off.
    if (!ConfigChecks.isEnabled()) return;
    try {
      ApplicationRegistry.registerFromFile(location, null);
    } catch (Throwable t) {
      RebelLog.log("Failed to register application '" + location + "':");
      RebelLog.error(t);
    }
  }
}
