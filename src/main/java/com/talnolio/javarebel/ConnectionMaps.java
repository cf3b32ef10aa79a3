package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

/**
 * Describes one log file's connection as a map.
 */
public class ConnectionMaps {
  public static Map connectionToMap(LogFile lf) {
    Map map = new HashMap();
    map.put("id", lf.getId());
    map.put("jvmStarted", new Long(lf.header.jvmStarted));
    map.put("started", new Long(lf.header.logStarted));

    // "finished" is set, from lastModified, only when no header was provided; "active" mirrors
    // headerProvided.
    if (!lf.headerProvided) {
      map.put("finished", new Long(lf.lastModified));
    }

    map.put("active", lf.headerProvided);
    return map;
  }
}
