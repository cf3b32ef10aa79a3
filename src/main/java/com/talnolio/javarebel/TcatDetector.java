package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public class TcatDetector {

  /**
   * Never throws. Any failure during detection is logged and reported as false.
   */
  public static boolean isTcatDetected() {
    boolean rv = false;
    try {
      rv = detectTcatAgent();
    } catch (Throwable e) {
      RebelLog.log("Could not detect TCat");
      RebelLog.error(e);
    }
    return rv;
  }

  /**
   * Checks in order: catalina.home, then the webapps directory, then an exploded agent directory,
   * then agent.war. The first decisive check returns.
   */
  private static boolean detectTcatAgent() throws IOException {
    String catalinaHome = System.getProperty("catalina.home");
    if (catalinaHome == null) return false; // not (running) tomcat
    File webapps = new File(catalinaHome, "webapps");
    if (!webapps.isDirectory()) {
      RebelLog.log("TCat not detected: 'webapps' not found under '" + catalinaHome + "'");
      return false; // not (running) tomcat
    }
    // If Agent is deployed, then TcatServlet must be found:
    File agentDir = new File(webapps, "agent");
    // On the file system the separators are converted. Inside the war, zip entries always use '/'.
    File servletClass = new File(agentDir ,
        "WEB-INF/classes/com/mulesoft/tcat/monitoring/tomcat/TcatServlet.class"
        .replace('/', File.separatorChar));
    if (servletClass.isFile()) {
      RebelLog.log("TCat detected: Agent found at '" + agentDir + "'");
      return true;
    }
    // If Agent is a war file, then TcatServlet class must be inside:
    File agentWar = new File(webapps, "agent.war");
    if (!agentWar.isFile()) {
      // No agent.war either, then we'll assume it is not Tcat
      return false;
    }
    if (zipContainsEntry(agentWar, "WEB-INF/classes/com/mulesoft/tcat/monitoring/tomcat/TcatServlet.class")) {
      RebelLog.log("TCat detected: Agent found at '" + agentWar + "'");
      return true; // TCat servlet class is inside
    } else {
      RebelLog.log("TCat not detected: Entry 'WEB-INF/classes/com/mulesoft/tcat/monitoring/tomcat/TcatServlet.class'" +
          " not found in '" + agentWar + "'");
      return false;  // Tomcat with agent.war but without TcatServlet in it
    }
  }

  /**
   * The zip is closed in finally. A failure to close is only logged, so the lookup result is still
   * returned.
   */
  private static boolean zipContainsEntry(File f, String entry) throws IOException {
    ZipFile zf = null;
    try {
      zf = new ZipFile(f);
      return zf.getEntry(entry) != null;
    } finally {
      try {
        if (zf != null) zf.close();
      } catch (Throwable e) {
        RebelLog.error(e);
      }
    }
  }
}
