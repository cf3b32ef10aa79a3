package com.talnolio.javarebel;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** An exception thrown in a reloaded method shows the original class and method, not the generated ones. */
public class StackTraceIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private void write(File dir, String path, String text) throws Exception {
    File f = new File(dir, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void reloadedMethodShowsNoGeneratedFrame() throws Exception {
    File src = tmp.newFolder("src");
    File classes = tmp.newFolder("classes");
    File conf = tmp.newFolder("conf");
    write(conf, "rebel.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<application><classpath><dir name=\""
        + classes.getAbsolutePath() + "\"/></classpath></application>\n");
    write(src, "s/Main.java", "package s; public class Main { public static void main(String[] a) throws Exception {"
        + " for (int i = 0; i < 40; i++) { try { new Worker().work(); } catch (RuntimeException e) {"
        + " java.io.StringWriter w = new java.io.StringWriter(); e.printStackTrace(new java.io.PrintWriter(w));"
        + " System.out.println(\"TRACE \" + w.toString().replace('\\n', '|')); if (e.getMessage().equals(\"v2\")) return; }"
        + " Thread.sleep(500); } } }");
    write(src, "s/Worker.java", "package s; public class Worker { public void work() { throw new RuntimeException(\"v1\"); } }");
    AgentRun.compile(src, classes, null, "s/Main.java", "s/Worker.java");
    File home = tmp.newFolder("home");
    Process p = AgentRun.start(home, null, Collections.<String>emptyList(), classes.getAbsolutePath() + File.pathSeparator + conf.getAbsolutePath(), "s.Main");
    long end = System.currentTimeMillis() + 60000;
    while (!AgentRun.output(home).contains("v1") && System.currentTimeMillis() < end) Thread.sleep(200);
    write(src, "s/Worker.java", "package s; public class Worker { public void work() { int x = 1; if (x > 0) throw new RuntimeException(\"v2\"); } }");
    AgentRun.compile(src, classes, classes.getAbsolutePath(), "s/Worker.java");
    assertTrue(p.waitFor(60, TimeUnit.SECONDS));
    String out = AgentRun.output(home);
    String v2 = out.substring(out.indexOf("RuntimeException: v2"));
    v2 = v2.substring(0, v2.indexOf('\n'));
    assertTrue(out, v2.contains("at s.Worker.work("));
    assertTrue(out, !v2.contains("$$"));
  }
}
