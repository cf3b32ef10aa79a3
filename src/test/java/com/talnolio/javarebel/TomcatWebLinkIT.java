package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Embedded Tomcat 9 started with the agent serves a file of a rebel.xml web link, and its edit. */
public class TomcatWebLinkIT {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static String get(int port, String path) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    con.setReadTimeout(20000);
    try (InputStream in = con.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  public void servesLinkedFileAndItsEdit() throws Exception {
    File src = tmp.newFolder("src");
    File classes = tmp.newFolder("classes");
    try (InputStream in = TomcatWebLinkIT.class.getResourceAsStream("/tomcatapp/TomcatApp.java")) {
      Files.write(new File(src, "TomcatApp.java").toPath(), in.readAllBytes());
    }
    StringBuilder cp = new StringBuilder();
    for (File jar : new File(System.getProperty("tomcat.dir", "target/tomcat")).listFiles()) {
      cp.append(jar.getPath()).append(File.pathSeparator);
    }
    AgentRun.compile(src, classes, cp + AgentJarIT.agentJar().getPath(), "TomcatApp.java");
    File linked = tmp.newFolder("linked");
    File hello = new File(linked, "hello.txt");
    Files.write(hello.toPath(), "v1".getBytes(StandardCharsets.UTF_8));
    File rebelXml = new File(tmp.newFolder("docbase", "WEB-INF", "classes"), "rebel.xml");
    Files.write(rebelXml.toPath(), ("<application><web><link target=\"/\"><dir name=\"" + linked.getCanonicalPath()
        + "\"/></link></web></application>").getBytes(StandardCharsets.UTF_8));
    File work = tmp.newFolder("work");
    Process p = AgentRun.start(work, null, Collections.<String>emptyList(), cp.toString() + classes.getPath(), "TomcatApp",
        tmp.newFolder("base").getPath(), new File(tmp.getRoot(), "docbase").getPath());
    try {
      int port = -1;
      for (int i = 0; i < 600 && port < 0 && p.isAlive(); i++) {
        for (String line : AgentRun.output(work).split("\n")) {
          if (line.startsWith("PORT ")) port = Integer.parseInt(line.substring(5).trim());
        }
        if (port < 0) Thread.sleep(100);
      }
      if (port < 0) throw new AssertionError(AgentRun.output(work));
      assertEquals("v1", get(port, "/files/hello.txt"));
      Files.write(hello.toPath(), "v2".getBytes(StandardCharsets.UTF_8));
      hello.setLastModified(System.currentTimeMillis() + 2000);
      assertEquals("v2", get(port, "/files/hello.txt"));
    } finally {
      p.destroyForcibly();
    }
  }
}
