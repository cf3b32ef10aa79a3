/*
 * Builds "host:port" for the next failover server from properties, or null if either property is
 * unset. If that server matches the given host (ignoring case) and port, it uses
 * liverebel.host/port instead, defaulting to localhost:9001.
 */
package com.talnolio.javarebel;

public class FailoverAddress {
  public static String getFailoverAddress(String host, int port) {
    String rhost = RebelProperties.getProperty("failoverNextServerHost");
    if (rhost == null) return null;
    int rport = RebelProperties.getIntProperty("failoverNextServerPort", -1);
    if (rport == -1) return null;
    if (rhost.equalsIgnoreCase(host) && port == rport) {
      rhost = RebelProperties.getPropertyOrDefault("liverebel.host", "localhost");
      rport = RebelProperties.getIntProperty("liverebel.port", 9001);
    }
    return rhost + ":" + rport;
  }
}
