/*
 * Builds the session fields that connect adds to its init request: the JVM id and whether the
 * server deployer supports deploying.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

public class SessionInfo {

  public static Map buildInfo() {
    Map result = new HashMap();

    result.put("id", JvmInfo.jvmId);
    result.put("deploySupported", Boolean.valueOf(ServerDeployerHolder.getDeployer().isDeploySupported()));

    return result;
  }
}
