package com.talnolio.javarebel;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** With rebel.jnotify=true the agent's bundled JNotify reports a change of a watched file. */
public class FileWatchIT {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void watcherSeesChangeWithJNotify() throws Exception {
    File src = tmp.newFolder("src");
    File classes = tmp.newFolder("classes");
    try (InputStream in = FileWatchIT.class.getResourceAsStream("/watch/WatchMain.java")) {
      Files.write(new File(src, "WatchMain.java").toPath(), in.readAllBytes());
    }
    AgentRun.compile(src, classes, AgentJarIT.agentJar().getPath(), "WatchMain.java");
    File watched = new File(tmp.newFolder("w"), "a.jar");
    Files.write(watched.toPath(), "a".getBytes());
    String out = AgentRun.run(tmp.getRoot(), null, Arrays.asList("-Drebel.jnotify=true"), classes.getPath(), "WatchMain", watched.getPath());
    assertTrue(out, out.contains("watching true") && out.contains("modified a.jar") && out.contains("EVENT SEEN") && !out.contains("modified other.txt"));
  }
}
