package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

public class SessionInfo {

  public static Map buildInfo() {
    Map result = new HashMap();

    result.put("id", ProductInfo.id);
    result.put("deploySupported", Boolean.valueOf(DeploymentSupport.get().isDeploySupported()));

    return result;
  }
}
