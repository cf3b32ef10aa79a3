package com.talnolio.javarebel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The agent writes its log to the file that rebel.log.file names. */
public class LogFileIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void agentLogGoesToRebelLogFile() throws Exception {
    File src = tmp.newFolder("src");
    Files.write(new File(src, "App.java").toPath(),
        "public class App { public static void main(String[] a) { } }".getBytes(StandardCharsets.UTF_8));
    File classes = new File(tmp.getRoot(), "classes");
    AgentRun.compile(src, classes, null, "App.java");
    File home = tmp.newFolder("home");
    File log = new File(tmp.getRoot(), "logs/agent.log");
    String out = AgentRun.run(home, null, Arrays.asList("-Drebel.log.file=" + log.getAbsolutePath()), classes.getAbsolutePath(), "App");
    assertTrue(out, log.isFile());
    List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
    assertFalse(out, lines.isEmpty());
    assertTrue(lines.toString(), lines.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} .*"));
  }
}
