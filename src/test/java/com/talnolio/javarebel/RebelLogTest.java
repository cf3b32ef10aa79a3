package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.LoggerFactory;

/** The log settings are read once per JVM, so the logging runs in a child JVM (main below). */
public class RebelLogTest {

  static final String OPAQUE = "Zq0+x/7~";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  public static void main(String[] args) {
    ProductInfo.isInitialized();
    RebelLog.log("plain line");
    RebelLog.traceCrypt(OPAQUE);
    LoggerFactory.getInstance().prefix("Test: ").log("y");
  }

  @Test
  public void writesToTheFileNamedByRebelLogFile() throws Exception {
    File log = new File(tmp.getRoot(), "logs/agent.log");
    File home = tmp.newFolder("home");
    List<String> cmd = new ArrayList<>();
    cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    cmd.addAll(AgentRun.JDK17_OPTIONS);
    cmd.addAll(Arrays.asList("-Duser.home=" + home, "-Drebel.log.file=" + log, "-Drebel.log.trace=true",
        "-cp", System.getProperty("java.class.path"), RebelLogTest.class.getName()));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(home, "out.txt")).start();
    assertTrue(p.waitFor(60, TimeUnit.SECONDS));
    String out = new String(Files.readAllBytes(new File(home, "out.txt").toPath()), StandardCharsets.UTF_8);
    assertEquals(out, 0, p.exitValue());
    List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
    assertTrue(lines.toString(), lines.get(lines.size() - 3).endsWith(" plain line"));
    assertTrue(lines.toString(), lines.get(lines.size() - 2).endsWith(" " + OPAQUE));
    assertTrue(lines.toString(), lines.get(lines.size() - 1).endsWith(" Test: y"));
  }
}
