package org.zeroturnaround.javarebel.integration.util;

import java.io.File;

import com.talnolio.javarebel.AgentLocation;

public class AgentUtil {

  /**
   * The agent jar (or class directory) the agent classes were loaded from.
   */
  public static File getRebelJarPath() {
    return AgentLocation.getJarFile();
  }
}
