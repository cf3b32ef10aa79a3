package org.zeroturnaround.javarebel.integration;

import static com.talnolio.javarebel.AgentRun.waitFor;
import static com.talnolio.javarebel.AgentRun.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.talnolio.javarebel.AgentRun;

/**
 * With the agent, an embedded Tomcat 7 (tomcat.dir) starts a web application whose
 * WEB-INF/classes/rebel.xml maps its classes and links "/" to another directory: the linked file
 * is served by getResourceAsStream and by the default servlet, its edit shows on the next request,
 * a recompiled servlet of WEB-INF/classes shows without a restart, and a link to a missing
 * directory is reported.
 */
public class TomcatWebappReloadIT {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static final String MAIN =
      "package host;\n"
    + "public class TomcatMain {\n"
    + "  public static void main(String[] a) throws Exception {\n"
    + "    org.apache.catalina.startup.Tomcat tomcat = new org.apache.catalina.startup.Tomcat();\n"
    + "    tomcat.setBaseDir(a[1]);\n"
    + "    tomcat.setHostname(\"127.0.0.1\");\n"
    + "    tomcat.getConnector().setPort(0);\n"
    + "    tomcat.getConnector().setProperty(\"address\", \"127.0.0.1\");\n"
    + "    tomcat.addWebapp(\"/app\", a[0]);\n"
    + "    tomcat.start();\n"
    + "    System.out.println(\"PORT \" + tomcat.getConnector().getLocalPort());\n"
    + "    Thread.sleep(120000);\n"
    + "  }\n"
    + "}\n";

  /** Prints its word, or with ?f=PATH the servlet context's getResourceAsStream of PATH. */
  private static String servlet(String word) {
    return "package demo;\n"
      + "public class Word extends javax.servlet.http.HttpServlet {\n"
      + "  protected void doGet(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse resp) throws java.io.IOException {\n"
      + "    String f = req.getParameter(\"f\");\n"
      + "    java.io.InputStream in = f == null ? null : getServletContext().getResourceAsStream(f);\n"
      + "    resp.getWriter().print(f == null ? \"" + word + "\" : in == null ? \"none\" : new String(in.readAllBytes(), \"UTF-8\"));\n"
      + "  }\n"
      + "}\n";
  }

  private static String get(int port, String path) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    con.setReadTimeout(20000);
    try (InputStream in = con.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Compiles the host main (which prints "PORT n" once the container runs the web application
   * directory given as its first argument, under /app) and runs the web jobs with the agent.
   */
  static void webJobs(File root, String mainSource, String mainClass, String hostClassPath) throws Exception {
    File src = new File(root, "src");
    write(new File(src, mainClass.replace('.', '/') + ".java"), mainSource);
    write(new File(src, "demo/Word.java"), servlet("A"));
    File host = new File(root, "host");
    AgentRun.compile(src, host, hostClassPath, mainClass.replace('.', '/') + ".java");
    File webapp = new File(root, "webapp");
    File classes = new File(webapp, "WEB-INF/classes");
    AgentRun.compile(src, classes, hostClassPath, "demo/Word.java");
    write(new File(webapp, "WEB-INF/web.xml"), "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\">"
        + "<servlet><servlet-name>word</servlet-name><servlet-class>demo.Word</servlet-class></servlet>"
        + "<servlet-mapping><servlet-name>word</servlet-name><url-pattern>/word</url-pattern></servlet-mapping></web-app>");
    File linked = new File(root, "linked");
    File aisle = new File(linked, "aisle.html");
    write(aisle, "v1");
    write(new File(classes, "rebel.xml"), "<application><classpath><dir name=\"" + classes.getCanonicalPath() + "\"/></classpath>"
        + "<web><link target=\"/\"><dir name=\"" + linked.getCanonicalPath() + "\"/></link>"
        + "<link target=\"/old\"><dir name=\"" + new File(root, "gone").getAbsolutePath() + "\"/></link></web></application>");

    File work = new File(root, "work");
    work.mkdirs();
    Process p = AgentRun.start(work, null, Collections.<String>emptyList(), hostClassPath + host.getPath(), mainClass,
        webapp.getAbsolutePath(), new File(root, "base").getAbsolutePath());
    try {
      waitFor(work, "PORT ");
      String out = AgentRun.output(work);
      int port = Integer.parseInt(out.substring(out.indexOf("PORT ") + 5).split("\\s")[0]);
      waitFor(work, "Invalid 'dir' defined in web link");
      assertEquals("A", get(port, "/app/word"));
      assertEquals("v1", get(port, "/app/word?f=/aisle.html"));
      assertEquals("v1", get(port, "/app/aisle.html"));
      write(aisle, "v2");
      aisle.setLastModified(System.currentTimeMillis() + 2000);
      assertEquals("v2", get(port, "/app/word?f=/aisle.html"));
      assertEquals("v2", get(port, "/app/aisle.html"));

      Thread.sleep(1100); // a new file time stamp
      write(new File(src, "demo/Word.java"), servlet("B"));
      AgentRun.compile(src, classes, hostClassPath, "demo/Word.java");
      String word = get(port, "/app/word");
      for (int i = 0; i < 100 && !word.equals("B"); i++) {
        Thread.sleep(200);
        word = get(port, "/app/word");
      }
      assertEquals("B", word);
    } finally {
      p.destroyForcibly();
    }
  }

  @Test
  public void webJobsFromTomcatsStart() throws Exception {
    StringBuilder cp = new StringBuilder();
    for (File jar : new File(System.getProperty("tomcat.dir", "target/tomcat")).listFiles()) cp.append(jar.getPath()).append(File.pathSeparator);
    webJobs(tmp.getRoot(), MAIN, "host.TomcatMain", cp.toString());
  }

}
