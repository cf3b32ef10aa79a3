package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds plain maps describing applications and their versions.
 */
public class DeploymentMaps {
  public static Map toMap(ManagedApplication app) {
    RebelApplication depl = app.getApplication();
    return deploymentToMap(depl);
  }

  public static Map deploymentToMap(RebelApplication depl) {
    Map map = new HashMap();

    map.put("id", depl.getApplicationId());
    // A null application type throws here.
    map.put("type", depl.getApplicationType().toLowerCase());

    List versions = versionsToList(depl);
    map.put("versions", versions);

    String active = depl.getActiveVersion();
    // Optional keys are left out rather than set to null.
    if (active != null) {
      map.put("activeVersion", active);
    }

    Long updated = depl.getMetadata().getUpdated();
    if (updated != null) {
      map.put("updated", updated);
    }
    // "dirty" reports whether the application failed.
    map.put("dirty", new Boolean(depl.isFailed()));

    boolean running = depl.isDeployed();
    map.put("running", running);

    // "urls" and "redeploySupported" are present only while the application is deployed.
    if (running) {
      ManagedApplication live = depl.getLiveApplication();
      map.put("urls", live.getUrls());
      map.put("redeploySupported", live.isRedeploySupported());
    }

    return map;
  }

  private static List versionsToList(RebelApplication depl) {
    List versions = new ArrayList();
    AppVersion[] vs = depl.getVersions();
    // Versions keep the order returned by getVersions.
    for (int i = 0; i < vs.length; i++) {
      AppVersion av = vs[i];
      versions.add(versionToMap(av));
    }
    return versions;
  }

  private static Map versionToMap(AppVersion av) {
    DeploymentInfo info = av.getInfo();

    Map map = new HashMap();
    map.put("id", av.getVersion());

    Long added = info.getAdded();
    if (added != null) {
      map.put("added", added);
    }

    String serverDeployed = info.getServerDeployed();
    if (serverDeployed != null) {
      map.put("serverDeployed", serverDeployed);
    }

    return map;
  }
}
