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
 * With the agent, an embedded Tomcat 9 (tomcat.dir) whose web application uses
 * org.apache.catalina.loader.WebappClassLoader: IntegrationPlugin's processor registers the loader,
 * which finds the application's rebel.xml, and a recompiled class of WEB-INF/classes shows without
 * a restart.
 */
public class TomcatWebappReloadIT {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static final String MAIN =
      "package host;\n"
    + "public class TomcatMain {\n"
    + "  public static void main(String[] a) throws Exception {\n"
    + "    org.apache.catalina.startup.Tomcat tomcat = new org.apache.catalina.startup.Tomcat();\n"
    + "    tomcat.setBaseDir(a[1]);\n"
    + "    org.apache.catalina.Context ctx = tomcat.addContext(\"/app\", a[0]);\n"
    + "    org.apache.catalina.loader.WebappLoader loader = new org.apache.catalina.loader.WebappLoader();\n"
    + "    loader.setLoaderClass(\"org.apache.catalina.loader.WebappClassLoader\");\n"
    + "    ctx.setLoader(loader);\n"
    + "    tomcat.start();\n"
    + "    ClassLoader cl = ctx.getLoader().getClassLoader();\n"
    + "    System.out.println(\"registered \" + com.talnolio.javarebel.ClassLoaderRegistry.isRebelClassLoader(cl));\n"
    + "    Object greeter = cl.loadClass(\"demo.Greeter\").getConstructor().newInstance();\n"
    + "    for (int i = 0; i < 300; i++) {\n"
    + "      System.out.println(\"greet \" + greeter.getClass().getMethod(\"greet\").invoke(greeter));\n"
    + "      Thread.sleep(100);\n"
    + "    }\n"
    + "    tomcat.stop();\n"
    + "  }\n"
    + "}\n";

  @Test
  public void webappClassIsReloaded() throws Exception {
    File tomcatDir = new File(System.getProperty("tomcat.dir", "target/tomcat"));
    StringBuilder cp = new StringBuilder();
    for (File jar : tomcatDir.listFiles()) cp.append(jar.getPath()).append(File.pathSeparator);
    String agent = new File(System.getProperty("agent.jar", "target/javarebel.jar")).getPath();

    File src = tmp.newFolder("src");
    write(new File(src, "host/TomcatMain.java"), MAIN);
    write(new File(src, "demo/Greeter.java"), AgentRun.greeter("A"));
    File host = tmp.newFolder("host");
    AgentRun.compile(src, host, cp + agent, "host/TomcatMain.java");
    File webapp = tmp.newFolder("webapp");
    File classes = new File(webapp, "WEB-INF/classes");
    AgentRun.compile(src, classes, null, "demo/Greeter.java");
    write(new File(classes, "rebel.xml"), "<application><classpath><dir name=\"" + classes.getAbsolutePath() + "\"/></classpath></application>");

    File work = tmp.newFolder("work");
    Process p = AgentRun.start(work, null, Collections.singletonList("-Drebel.reload_bundles=false"), cp + host.getPath(),
        "host.TomcatMain", webapp.getAbsolutePath(), tmp.newFolder("base").getAbsolutePath());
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
