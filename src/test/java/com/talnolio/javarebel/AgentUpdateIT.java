package com.talnolio.javarebel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The remote-managed agent (lr-agent, liverebel.update_agent) caches its SDK classes and replaces its own jar, keeping a backup. */
public class AgentUpdateIT {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void updateReplacesTheAgentJarAndKeepsABackup() throws Exception {
    File jar = new File(tmp.newFolder("lr"), AgentJarIT.agentJar().getName());
    try (ZipFile in = new ZipFile(AgentJarIT.agentJar()); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar.toPath()))) {
      for (ZipEntry e : java.util.Collections.list(in.entries())) {
        byte[] b = in.getInputStream(e).readAllBytes();
        if (e.getName().equals("META-INF/MANIFEST.MF"))
          b = new String(b, StandardCharsets.UTF_8).replaceFirst("Specification-Title: [^\r\n]*", "Specification-Title: lr-agent").getBytes(StandardCharsets.UTF_8);
        out.putNextEntry(new ZipEntry(e.getName()));
        out.write(b);
      }
    }
    byte[] original = Files.readAllBytes(jar.toPath());
    File update = tmp.newFile("update.jar");
    Files.write(update.toPath(), "new agent".getBytes(StandardCharsets.UTF_8));
    File src = tmp.newFolder("src"), classes = tmp.newFolder("classes");
    Files.write(new File(src, "App.java").toPath(), ("public class App { public static void main(String[] a) throws Exception {"
        + " while (new com.talnolio.javarebel.AgentClassCache().getPublicClassBytes(\"org.zeroturnaround.javarebel.Reloader\") == null) Thread.sleep(100);"
        + " com.talnolio.javarebel.AgentManager.replaceAgent(new java.io.File(a[0]), \"9.9\");"
        + " System.out.println(\"version \" + com.talnolio.javarebel.AgentManager.getAgentVersion()); } }").getBytes(StandardCharsets.UTF_8));
    AgentRun.compile(src, classes, jar.getPath(), "App.java");

    String out = AgentRun.run(tmp.getRoot(), AgentRun.NO_AGENT, Arrays.asList("-javaagent:" + jar, "-Dliverebel.update_agent=true",
        "-Dliverebel.host=127.0.0.1", "-Dliverebel.port=1"), classes.getPath(), "App", update.getPath());
    assertTrue(out, out.contains("version 9.9"));
    assertArrayEquals(Files.readAllBytes(update.toPath()), Files.readAllBytes(jar.toPath()));
    assertArrayEquals(original, Files.readAllBytes(new File(jar.getParentFile(), "lr-agent-backup.jar").toPath()));
  }
}
