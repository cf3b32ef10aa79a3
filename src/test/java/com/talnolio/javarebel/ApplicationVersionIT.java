package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.talnolio.javarebel.AgentRun.write;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The remote-managed agent with an application registered through ApplicationIntegration: version
 * 2 is uploaded, prepared, activated and undone, then prepared, activated and finished, and the
 * running JVM's class follows each switch. The application's main stands in for the trusted
 * connection: it points the agent's command-center client at the stand-in over plain HTTP.
 */
public class ApplicationVersionIT {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private CommandCenterStandInProcess server;
  private Process app;

  private static final String APP =
      "import java.io.File;\n"
    + "import java.net.URL;\n"
    + "import java.net.URLClassLoader;\n"
    + "public class App {\n"
    + "  public static void main(String[] a) throws Exception {\n"
    + "    com.talnolio.bundled.org.apache.commons.httpclient.HttpClient http = new com.talnolio.bundled.org.apache.commons.httpclient.HttpClient(\n"
    + "        new com.talnolio.bundled.org.apache.commons.httpclient.MultiThreadedHttpConnectionManager());\n"
    + "    http.getHostConfiguration().setHost(\"127.0.0.1\", Integer.parseInt(a[1]), \"http\");\n"
    + "    com.talnolio.javarebel.LiveRebelAgent.client = new com.talnolio.javarebel.CommandCenterClient(http);\n"
    + "    org.zeroturnaround.javarebel.ApplicationIntegrationFactory.getInstance().registerApplication(new File(a[0]));\n"
    + "    URL work = com.talnolio.javarebel.AppDirectories.getWorkDir(\"demo\").toURI().toURL();\n"
    + "    System.out.println(\"Work \" + work);\n"
    + "    new URLClassLoader(new URL[] {work}).loadClass(\"demo.Main\").getMethod(\"main\", String[].class).invoke(null, (Object) a);\n"
    + "  }\n"
    + "}\n";

  private static final String MAIN =
      "package demo;\n"
    + "public class Main {\n"
    + "  public static void main(String[] a) throws Exception {\n"
    + "    for (int i = 0; i < 900; i++) { System.out.println(\"Greeter says \" + new Greeter().greet()); Thread.sleep(200); }\n"
    + "  }\n"
    + "}\n";

  private static String descriptor(int version) {
    return "<application><name>demo</name><version>" + version + "</version></application>";
  }

  @After
  public void stop() {
    if (app != null) app.destroyForcibly();
    if (server != null) server.stop();
  }

  private String run(String json) throws Exception {
    return server.result(server.enqueue(json));
  }

  @Test
  public void versionTwoIsUndoneThenFinishedAndItsClassReloaded() throws Exception {
    File v1 = tmp.newFolder("v1");
    write(new File(v1, "liverebel.xml"), descriptor(1));
    File src = tmp.newFolder("src");
    write(new File(src, "demo/Greeter.java"), AgentRun.greeter("one"));
    write(new File(src, "demo/Main.java"), MAIN);
    AgentRun.compile(src, v1, null, "demo/Greeter.java", "demo/Main.java");
    File v2classes = tmp.newFolder("v2");
    write(new File(src, "demo/Greeter.java"), AgentRun.greeter("two"));
    AgentRun.compile(src, v2classes, null, "demo/Greeter.java");
    File v2 = new File(tmp.getRoot(), "demo-2.jar");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(v2))) {
      zip.putNextEntry(new ZipEntry("liverebel.xml"));
      zip.write(descriptor(2).getBytes(StandardCharsets.UTF_8));
      zip.putNextEntry(new ZipEntry("demo/Greeter.class"));
      zip.write(Files.readAllBytes(new File(v2classes, "demo/Greeter.class").toPath()));
      zip.putNextEntry(new ZipEntry("demo/Main.class"));
      zip.write(Files.readAllBytes(new File(v1, "demo/Main.class").toPath()));
    }
    File agent = CommandCenterIT.remoteManagedAgent(tmp.newFolder("lr"));
    File classes = tmp.newFolder("classes");
    write(new File(src, "App.java"), APP);
    AgentRun.compile(src, classes, agent.getAbsolutePath(), "App.java");

    server = new CommandCenterStandInProcess("http");
    File home = tmp.newFolder("home");
    // The agent's own HTTPS client gets a closed port; only the client that App sets reaches the stand-in.
    int closed;
    try (ServerSocket s = new ServerSocket(0)) {
      closed = s.getLocalPort();
    }
    app = AgentRun.start(home, AgentRun.NO_AGENT, Arrays.asList("-javaagent:" + agent.getAbsolutePath(),
        "-Dliverebel.host=127.0.0.1", "-Dliverebel.port=" + closed), classes.getAbsolutePath(),
        "App", v1.getAbsolutePath(), String.valueOf(server.agentPort));
    AgentRun.waitFor(home, "Greeter says one");

    String upload = server.result(server.enqueue("{\"command\":\"upload\"}", v2));
    assertTrue(upload, upload.startsWith("return\n") && upload.contains("\"id\":\"demo\""));
    String ok = "return\n{\"errors\":[],\"critical\":[]}";
    assertEquals(ok, run("{\"command\":\"prepare\",\"appId\":\"demo\",\"verId\":\"2\"}"));
    assertEquals(ok, run("{\"command\":\"activate\",\"appId\":\"demo\"}"));
    AgentRun.waitFor(home, "Greeter says two");
    String undo = run("{\"command\":\"undo\",\"appId\":\"demo\"}");
    assertTrue(undo, undo.contains("\"activeVersion\":\"1\""));
    int undone = AgentRun.output(home).length();
    Thread.sleep(3000);
    assertTrue(AgentRun.output(home).substring(undone).contains("Greeter says one"));

    assertEquals(ok, run("{\"command\":\"prepare\",\"appId\":\"demo\",\"verId\":\"2\"}"));
    assertEquals(ok, run("{\"command\":\"activate\",\"appId\":\"demo\"}"));
    String finish = run("{\"command\":\"finish\",\"appId\":\"demo\"}");
    assertTrue(finish, finish.contains("\"activeVersion\":\"2\""));
    String out = AgentRun.output(home);
    File work = new File(new java.net.URI(out.substring(out.indexOf("Work ") + 5, out.indexOf('\n', out.indexOf("Work ")))));
    assertTrue(new String(Files.readAllBytes(new File(work, "liverebel.xml").toPath()), StandardCharsets.UTF_8).contains("<version>2</version>"));
    int finished = AgentRun.output(home).length();
    Thread.sleep(3000);
    assertTrue(AgentRun.output(home).substring(finished).contains("Greeter says two"));
  }
}
