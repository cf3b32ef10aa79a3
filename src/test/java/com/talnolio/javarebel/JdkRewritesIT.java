package com.talnolio.javarebel;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The agent's rewrites of JDK classes (resource bundles, stack traces) and its performance profile. */
public class JdkRewritesIT {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private File classes;
  private File v2;

  private String run(String mode, String... jvmOptions) throws Exception {
    File src = tmp.newFolder("src");
    new File(src, "v2").mkdirs();
    for (String s : new String[] {"JobsMain.java", "Thrower.java", "Labels.java", "Labels_de.java", "v2/Thrower.java", "v2/Labels.java", "v2/Labels_de.java"}) {
      try (InputStream in = JdkRewritesIT.class.getResourceAsStream("/jdkrewrites/" + s)) {
        Files.write(new File(src, s).toPath(), in.readAllBytes());
      }
    }
    classes = tmp.newFolder("classes");
    v2 = tmp.newFolder("v2");
    AgentRun.compile(src, classes, null, "JobsMain.java", "Thrower.java", "Labels.java", "Labels_de.java");
    AgentRun.compile(src, v2, null, "v2/Thrower.java", "v2/Labels.java", "v2/Labels_de.java");
    Files.write(new File(classes, "msgs.properties").toPath(), "k=one\n".getBytes());
    File conf = tmp.newFolder("conf");
    Files.write(new File(conf, "rebel.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<application><classpath><dir name=\""
        + classes.getAbsolutePath() + "\"/></classpath></application>\n").getBytes());
    return AgentRun.run(tmp.getRoot(), null, Arrays.asList(jvmOptions), classes.getPath() + File.pathSeparator + conf.getPath(),
        "JobsMain", mode, classes.getPath(), mode.equals("sleep") ? "6000" : v2.getPath());
  }

  @Test
  public void editedBundleShowsOnNextGetBundle() throws Exception {
    String out = run("bundle");
    assertTrue(out, out.contains("bundle one") && out.contains("bundle two"));
  }

  @Test
  public void recompiledListBundleShowsOnNextGetBundle() throws Exception {
    String out = run("list");
    assertTrue(out, out.contains("list T1 D1\n") && out.contains("list T2 D2 E2\n"));
  }

  @Test
  public void reloadedMethodThrowsWithOriginalNamesOnly() throws Exception {
    String out = run("trace");
    assertTrue(out, out.contains("thrower ok") && out.contains("trace Thrower.helper Thrower.run JobsMain.main\n"));
  }

  @Test
  public void perfProfileWritesReportAndLetsJvmExit() throws Exception {
    String out = run("sleep", "-Drebel.log=true", "-Drebel.log.perf=true");
    String log = new String(Files.readAllBytes(new File(tmp.getRoot(), ".javarebel/javarebel.log").toPath()), StandardCharsets.UTF_8);
    assertTrue(out, out.contains("main ends"));
    assertTrue(log, log.contains("=  Methods  =") && log.matches("(?s).*Instrumented Classes: [1-9].*"));
  }
}
