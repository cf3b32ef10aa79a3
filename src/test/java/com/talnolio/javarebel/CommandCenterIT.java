package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The remote-managed agent (manifest Specification-Title lr-agent) against the command-center
 * stand-in over HTTPS: the server certificate is checked against the empty license key, so every
 * connection is refused and the log says why. The liverebel.xml on its class path registers the
 * application all the same.
 */
public class CommandCenterIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private CommandCenterStandInProcess server;

  @Before
  public void startServer() throws Exception {
    server = new CommandCenterStandInProcess("https");
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /** A copy of the agent jar (same file name, as Boot-Class-Path names it) whose title is lr-agent. */
  static File remoteManagedAgent(File dir) throws Exception {
    File jar = new File(dir, AgentJarIT.agentJar().getName());
    try (JarInputStream in = new JarInputStream(new FileInputStream(AgentJarIT.agentJar()))) {
      Manifest mf = in.getManifest();
      mf.getMainAttributes().putValue("Specification-Title", "lr-agent");
      try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf)) {
        for (JarEntry e; (e = in.getNextJarEntry()) != null;) {
          out.putNextEntry(new JarEntry(e.getName()));
          in.transferTo(out);
          out.closeEntry();
        }
      }
    }
    return jar;
  }

  @Test
  public void agentRefusesTheUntrustedCommandCenter() throws Exception {
    File src = tmp.newFolder("src");
    Files.write(new File(src, "App.java").toPath(),
        "public class App { public static void main(String[] a) throws Exception { Thread.sleep(8000); } }"
            .getBytes(StandardCharsets.UTF_8));
    File classes = tmp.newFolder("classes");
    AgentRun.compile(src, classes, null, "App.java");
    AgentRun.write(new File(classes, "liverebel.xml"), "<application><name>demo</name><version>1</version></application>");
    File home = tmp.newFolder("home");
    File log = new File(home, "agent.log");

    List<String> cmd = new ArrayList<>();
    cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    cmd.addAll(AgentRun.JDK17_OPTIONS);
    cmd.add("-javaagent:" + remoteManagedAgent(tmp.newFolder("lr")).getAbsolutePath());
    cmd.addAll(Arrays.asList("-Duser.home=" + home.getAbsolutePath(), "-Dliverebel.host=127.0.0.1",
        "-Dliverebel.port=" + server.agentPort, "-Drebel.log.file=" + log.getAbsolutePath(),
        "-cp", classes.getAbsolutePath(), "App"));
    Process p = new ProcessBuilder(cmd).directory(home).redirectErrorStream(true)
        .redirectOutput(new File(home, "out.txt")).start();
    assertTrue("agent JVM did not end", p.waitFor(90, TimeUnit.SECONDS));

    String logText = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    assertTrue(logText, logText.contains("Could not connect to '/commandcenter/init': No license key to check the server certificate"));
    assertEquals("no request passed the TLS handshake", "", server.requests());
    assertTrue(logText, logText.contains("Registered application 'demo'."));
  }
}
