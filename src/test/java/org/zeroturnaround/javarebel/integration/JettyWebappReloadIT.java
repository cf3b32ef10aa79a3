package org.zeroturnaround.javarebel.integration;

import static com.talnolio.javarebel.AgentRun.waitFor;
import static com.talnolio.javarebel.AgentRun.write;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.talnolio.javarebel.AgentRun;

/**
 * With the agent, an embedded Jetty 7.6 web application: IntegrationPlugin's processor registers
 * its WebAppClassLoader, which finds the application's rebel.xml, and a recompiled class of
 * WEB-INF/classes shows without a restart.
 */
public class JettyWebappReloadIT {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static final String MAIN =
      "package host;\n"
    + "public class JettyMain {\n"
    + "  public static void main(String[] a) throws Exception {\n"
    + "    org.eclipse.jetty.server.Server server = new org.eclipse.jetty.server.Server(0);\n"
    + "    org.eclipse.jetty.webapp.WebAppContext ctx = new org.eclipse.jetty.webapp.WebAppContext(a[0], \"/app\");\n"
    + "    server.setHandler(ctx);\n"
    + "    server.start();\n"
    + "    ClassLoader cl = ctx.getClassLoader();\n"
    + "    System.out.println(\"registered \" + com.talnolio.javarebel.ClassLoaderRegistry.isRebelClassLoader(cl));\n"
    + "    Object greeter = cl.loadClass(\"demo.Greeter\").getConstructor().newInstance();\n"
    + "    for (int i = 0; i < 300; i++) {\n"
    + "      System.out.println(\"greet \" + greeter.getClass().getMethod(\"greet\").invoke(greeter));\n"
    + "      Thread.sleep(100);\n"
    + "    }\n"
    + "    server.stop();\n"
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
  public void webappClassIsReloaded() throws Exception {
    String cp = jettyClassPath();
    String agent = new File(System.getProperty("agent.jar", "target/javarebel.jar")).getPath();
    File src = tmp.newFolder("src");
    write(new File(src, "host/JettyMain.java"), MAIN);
    write(new File(src, "demo/Greeter.java"), AgentRun.greeter("A"));
    File host = tmp.newFolder("host");
    AgentRun.compile(src, host, cp + agent, "host/JettyMain.java");
    File webapp = tmp.newFolder("webapp");
    File classes = new File(webapp, "WEB-INF/classes");
    AgentRun.compile(src, classes, null, "demo/Greeter.java");
    write(new File(classes, "rebel.xml"), "<application><classpath><dir name=\"" + classes.getAbsolutePath() + "\"/></classpath></application>");

    File work = tmp.newFolder("work");
    Process p = AgentRun.start(work, null, Collections.singletonList("-Drebel.reload_bundles=false"), cp + host.getPath(),
        "host.JettyMain", webapp.getAbsolutePath());
    try {
      waitFor(work, "registered true");
      waitFor(work, "greet A");
      Thread.sleep(1100); // a new file time stamp
      write(new File(src, "demo/Greeter.java"), AgentRun.greeter("B"));
      AgentRun.compile(src, classes, null, "demo/Greeter.java");
      waitFor(work, "greet B");
    } finally {
      p.destroyForcibly();
    }
  }

}
