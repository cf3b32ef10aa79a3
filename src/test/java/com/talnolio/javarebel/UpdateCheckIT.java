package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The agent's update check against the update server stand-in (stubs/update) on loopback. */
public class UpdateCheckIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Runs the start-up gate (which starts the update check), then waits (at most args[1] ms) until a "-msg" file appears in the directory args[0]. */
  private static final String APP =
      "import java.io.File;\n"
      + "public class App { public static void main(String[] a) throws Exception {"
      + " com.talnolio.javarebel.DefaultVersion.init();"
      + " long end = System.currentTimeMillis() + Long.parseLong(a[1]);"
      + " while (System.currentTimeMillis() < end && new File(a[0]).list((d, n) -> n.endsWith(\"-msg\")).length == 0) Thread.sleep(100); } }";

  private Process server;
  private final List<String> requests = new CopyOnWriteArrayList<>();
  private int port;

  @Before
  public void startServer() throws Exception {
    server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        new File("stubs/update/UpdateServerStandIn.java").getAbsolutePath()).redirectErrorStream(true).start();
    BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
    String first = in.readLine();
    assertTrue(first, first != null && first.startsWith("port "));
    port = Integer.parseInt(first.substring(5).trim());
    Thread reader = new Thread(() -> {
      try {
        for (String line; (line = in.readLine()) != null;)
          requests.add(line);
      }
      catch (Exception e) {
        // server gone
      }
    });
    reader.setDaemon(true);
    reader.start();
  }

  @After
  public void stopServer() {
    server.destroy();
  }

  private String run(File home, File meta, String disableUpdate, long waitMillis) throws Exception {
    File src = tmp.newFolder("src");
    Files.write(new File(src, "App.java").toPath(), APP.getBytes(StandardCharsets.UTF_8));
    File classes = new File(tmp.getRoot(), "classes");
    AgentRun.compile(src, classes, AgentJarIT.agentJar().getAbsolutePath(), "App.java");
    return AgentRun.runOnClassPath(home, Arrays.asList("-Drebel.disable_update=" + disableUpdate,
        "-Drebel.update_url=http://127.0.0.1:" + port + "/", "-Drebel.metadata.path=" + meta.getAbsolutePath(),
        "-Drebel.log.file=" + new File(home, "agent.log").getAbsolutePath()),
        classes.getAbsolutePath(), "App", meta.getAbsolutePath(), String.valueOf(waitMillis));
  }

  @Test
  public void updateCheckSendsParametersAndKeepsTheServersMessage() throws Exception {
    File home = tmp.newFolder("home");
    File meta = tmp.newFolder("meta");
    String out = run(home, meta, "false", 30000);

    assertEquals(out, 1, requests.size());
    String request = requests.get(0);
    assertTrue(request, request.startsWith("GET /") && request.contains("jvm-version=" + System.getProperty("java.runtime.version").replace("+", "%2B"))
        && request.contains("redeployCountLast30Days=0"));
    File[] msg = meta.listFiles((d, n) -> n.endsWith("-msg"));
    assertEquals(out, 1, msg.length);
    String message = new String(Files.readAllBytes(msg[0].toPath()), StandardCharsets.UTF_8).trim();
    assertTrue(message, message.startsWith("Update server got 16 parameters for /"));
    String log = new String(Files.readAllBytes(new File(home, "agent.log").toPath()), StandardCharsets.UTF_8);
    assertTrue(log, log.contains("Parsed message: '" + message + "'."));
  }

  @Test
  public void disabledUpdateCheckSendsNothing() throws Exception {
    File home = tmp.newFolder("home");
    File meta = tmp.newFolder("meta");
    String out = run(home, meta, "true", 3000);
    assertTrue(out, requests.isEmpty());
    assertEquals(0, meta.listFiles((d, n) -> n.endsWith("-msg")).length);
  }
}
