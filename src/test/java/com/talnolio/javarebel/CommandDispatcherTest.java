package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.talnolio.bundled.org.json.simple.JSONArray;
import com.talnolio.bundled.org.json.simple.JSONObject;
import com.talnolio.bundled.org.json.simple.JSONValue;

/**
 * Commands as the long poll delivers them from the command-center stand-in, run through
 * CommandDispatcher; the reply is what the agent posts back. (The agent itself refuses the
 * stand-in's certificate, see CommandCenterIT, so the client here talks plain HTTP.)
 */
public class CommandDispatcherTest {

  private static CommandCenterStandInProcess server;
  private static File home;

  @BeforeClass
  public static void connect() throws Exception {
    home = Files.createTempDirectory("cmd").toFile();
    System.setProperty("user.home", home.getAbsolutePath());
    System.setProperty("java.io.tmpdir", home.getAbsolutePath());
    System.setProperty("rebel.log.file", new File(home, "agent.log").getAbsolutePath());
    server = new CommandCenterStandInProcess("http");
    HttpClient http = new HttpClient(new MultiThreadedHttpConnectionManager());
    http.getHostConfiguration().setHost("127.0.0.1", server.agentPort, "http");
    LiveRebelAgent.client = new CommandCenterClient(http);
  }

  @AfterClass
  public static void stop() {
    server.stop();
  }

  /** Queues the command, takes it from a long poll, dispatches it and returns what was posted. */
  private static String run(String json) throws Exception {
    return run(json, null);
  }

  /** As run; the command's "get" request answers with the payload file. */
  private static String run(String json, File payload) throws Exception {
    long taskId = server.enqueue(json, payload);
    String polled = LiveRebelAgent.client.get("/commandcenter/longpoll?id=test");
    Command command = new Command((JSONObject) JSONValue.parse(polled));
    assertEquals(taskId, command.taskId);
    CommandDispatcher.execute(command);
    return server.result(taskId);
  }

  @Test
  public void systemEnvironmentIsReturnedAsJson() throws Exception {
    String reply = run("{\"command\":\"getSystemEnvironment\"}");
    assertTrue(reply, reply.startsWith("return\n"));
    JSONObject env = (JSONObject) JSONValue.parse(reply.substring(7));
    assertEquals(System.getenv("PATH"), env.get("PATH"));
  }

  @Test
  public void logFileIsListedAndDownloadedFromOffset() throws Exception {
    RebelLog.log("marker line for the download");
    String list = run("{\"command\":\"getLogFiles\"}");
    assertTrue(list, list.startsWith("return\n"));
    JSONObject log = (JSONObject) ((JSONArray) JSONValue.parse(list.substring(7))).get(0);
    assertEquals(Boolean.TRUE, log.get("active"));

    String file = run("{\"command\":\"downloadLogFile\",\"id\":\"" + log.get("id") + "\",\"offset\":0}");
    assertTrue(file, file.startsWith("return\n") && file.contains("filename=\"agent.log\"")
        && file.contains("marker line for the download"));
  }

  @Test
  public void unknownApplicationIsRefused() throws Exception {
    assertEquals("fail 409\nUnknown application 'nothing'.", run("{\"command\":\"getApplication\",\"appId\":\"nothing\"}"));
  }

  @Test
  public void missingParameterFailsWith409() throws Exception {
    assertEquals("fail 409\nApplication must be provided.", run("{\"command\":\"dumpApplication\"}"));
    assertEquals("fail 409\nApplication id must be provided.", run("{\"command\":\"prepare\",\"verId\":\"2\"}"));
    assertEquals("fail 409\nApplication version must be provided.", run("{\"command\":\"prepare\",\"appId\":\"demo\"}"));
  }

  @Test
  public void unknownCommandFailsWith404() throws Exception {
    assertEquals("fail 404\nUnknown command 'fly'.", run("{\"command\":\"fly\"}"));
  }

  @Test
  public void deployWithoutServerIsNotSupported() throws Exception {
    File shop = new File(home, "shop");
    shop.mkdirs();
    Files.write(new File(shop, "liverebel.xml").toPath(), "<application><name>shop</name><version>1</version></application>".getBytes(StandardCharsets.UTF_8));
    ApplicationRegistry.registerVersion("JAR", MetadataReader.readMetadata(shop), SourceUtils.createSource(shop, "JAR"), new DeploymentInfo());
    assertEquals("fail 409\nDeploying is not supported", run("{\"command\":\"deploy\",\"appId\":\"shop\",\"verId\":\"1\"}"));
  }

  @Test
  public void uploadOfNonArchiveIsRefused() throws Exception {
    File text = new File(home, "notes.txt");
    Files.write(text.toPath(), "not an archive".getBytes(StandardCharsets.UTF_8));
    assertEquals("fail 409\nNon-LiveRebel application received.", run("{\"command\":\"upload\"}", text));
  }

  private static final String V1 = "<application><name>demo</name><version>1</version></application>";
  private static final String V2 = "<application><name>demo</name><version>2</version></application>";

  /**
   * A running application (version 1) switched to an uploaded version 2 by "update", then a switch
   * back that is activated and undone, and a "finish" before "activate", which is refused.
   */
  @Test
  public void applicationVersionIsSwitchedAndUndone() throws Exception {
    File v1 = new File(home, "v1");
    v1.mkdirs();
    Files.write(new File(v1, "liverebel.xml").toPath(), V1.getBytes(StandardCharsets.UTF_8));
    Files.write(new File(v1, "a.txt").toPath(), "one".getBytes(StandardCharsets.UTF_8));
    Files.write(new File(v1, "old.txt").toPath(), "old".getBytes(StandardCharsets.UTF_8));
    File v2 = new File(home, "v2.jar");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(v2))) {
      zip.putNextEntry(new ZipEntry("liverebel.xml"));
      zip.write(V2.getBytes(StandardCharsets.UTF_8));
      zip.putNextEntry(new ZipEntry("a.txt"));
      zip.write("two".getBytes(StandardCharsets.UTF_8));
      zip.putNextEntry(new ZipEntry("new.txt"));
      zip.write("new".getBytes(StandardCharsets.UTF_8));
    }
    ApplicationRegistry.registerVersion("JAR", MetadataReader.readMetadata(v1), SourceUtils.createSource(v1, "JAR"), null);
    ApplicationRegistry.registerVersion("JAR", MetadataReader.readMetadata(v2), SourceUtils.createSource(v2, "JAR"), new DeploymentInfo());
    File work = AppDirectories.getWorkDir("demo");
    String apps = run("{\"command\":\"getApplications\"}");
    assertTrue(apps, apps.startsWith("return\n[{") && apps.contains("\"id\":\"demo\"") && apps.contains("\"activeVersion\":\"1\""));

    String update = run("{\"command\":\"update\",\"appId\":\"demo\",\"verId\":\"2\"}");
    assertTrue(update, update.startsWith("return\n{\"errors\":[],\"critical\":[]") && update.contains("\"activeVersion\":\"2\""));
    assertEquals("two", new String(Files.readAllBytes(new File(work, "a.txt").toPath()), StandardCharsets.UTF_8));
    assertTrue(new File(work, "new.txt").isFile());
    assertTrue(!new File(work, "old.txt").exists());

    String ok = "return\n{\"errors\":[],\"critical\":[]}";
    assertEquals(ok, run("{\"command\":\"prepare\",\"appId\":\"demo\",\"verId\":\"1\"}"));
    assertEquals("fail 409\nExpected 4, actual stage was 1.", run("{\"command\":\"finish\",\"appId\":\"demo\"}"));
    assertEquals(ok, run("{\"command\":\"activate\",\"appId\":\"demo\"}"));
    assertEquals("one", new String(Files.readAllBytes(new File(work, "a.txt").toPath()), StandardCharsets.UTF_8));
    String undo = run("{\"command\":\"undo\",\"appId\":\"demo\"}");
    assertTrue(undo, undo.contains("\"activeVersion\":\"2\""));
    assertEquals("two", new String(Files.readAllBytes(new File(work, "a.txt").toPath()), StandardCharsets.UTF_8));
    assertTrue(new File(work, "new.txt").isFile() && !new File(work, "old.txt").exists());
  }
}
