package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.net.URISyntaxException;

public class AgentUtil {

  /**
   * The agent jar (or class directory) this class was loaded from.
   */
  public static File getRebelJarPath() {
    try {
      return new File(AgentUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
  }
}
