package org.zeroturnaround.javarebel.integration;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The web jobs of TomcatWebappReloadIT on an embedded Jetty 7.6 started with the agent.
 */
public class JettyWebappReloadIT {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static final String MAIN =
      "package host;\n"
    + "public class JettyMain {\n"
    + "  public static void main(String[] a) throws Exception {\n"
    + "    org.eclipse.jetty.server.Server server = new org.eclipse.jetty.server.Server();\n"
    + "    org.eclipse.jetty.server.nio.SelectChannelConnector connector = new org.eclipse.jetty.server.nio.SelectChannelConnector();\n"
    + "    connector.setHost(\"127.0.0.1\");\n"
    + "    server.addConnector(connector);\n"
    + "    server.setHandler(new org.eclipse.jetty.webapp.WebAppContext(a[0], \"/app\"));\n"
    + "    server.start();\n"
    + "    System.out.println(\"PORT \" + connector.getLocalPort());\n"
    + "    server.join();\n"
    + "  }\n"
    + "}\n";

  /** The jars of Jetty 7 and the servlet API on this test's class path (by classes the App Engine jar does not also hold). */
  private static String jettyClassPath() throws Exception {
    StringBuilder cp = new StringBuilder();
    String[] classes = {"org.eclipse.jetty.server.Server", "org.eclipse.jetty.http.HttpBuffers", "org.eclipse.jetty.io.Buffer",
        "org.eclipse.jetty.servlet.ServletHandler", "org.eclipse.jetty.security.SecurityHandler", "org.eclipse.jetty.xml.XmlParser",
        "org.eclipse.jetty.continuation.Continuation", "org.eclipse.jetty.webapp.WebAppContext", "org.eclipse.jetty.util.component.AggregateLifeCycle",
        "javax.servlet.Servlet"};
    for (String c : classes)
      cp.append(new File(Class.forName(c, false, JettyWebappReloadIT.class.getClassLoader()).getProtectionDomain().getCodeSource().getLocation().toURI()).getPath()).append(File.pathSeparator);
    return cp.toString();
  }

  @Test
  public void webJobsFromJettysStart() throws Exception {
    TomcatWebappReloadIT.webJobs(tmp.getRoot(), MAIN, "host.JettyMain", jettyClassPath());
  }

}
