/*
 * Answers agent queries for class bytes from a static map that setPublicClassBytes replaces whole,
 * and passes the directory and cache-flag queries to other classes.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.zeroturnaround.javarebel.AgentIntegration;

public class AgentClassCache implements AgentIntegration {

  private static volatile Map publicClassBytes = Collections.EMPTY_MAP;

  public File getAgentFile() {
    return AgentLocator.getClassDirectory();
  }

  public boolean arePublicClassBytesCached() {
    return ProductInfo.isPublicClassCache();
  }

  public byte[] getPublicClassBytes(String className) {
    // Gives null for any name missing from the map, including before a map has been set.
    return (byte[])publicClassBytes.get(className);
  }
  
  public static void setPublicClassBytes(Map rebelClassBytes) {
    AgentClassCache.publicClassBytes = rebelClassBytes;
  }

}
