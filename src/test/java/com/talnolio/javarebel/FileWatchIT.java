package com.talnolio.javarebel;

import static org.junit.Assert.assertTrue;
import static com.talnolio.javarebel.AgentRun.write;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * With rebel.jnotify=true the agent's bundled JNotify reports a change of a watched file. A rebel.xml
 * in a jar on the application class path maps its classes and resources to directories and jars.
 */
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

  private static final String MAIN =
      "public class Main {\n"
    + "  public static void main(String[] a) throws Exception {\n"
    + "    for (int i = 0; i < 300; i++) {\n"
    + "      String s = \"\";\n"
    + "      for (String c : new String[] {\"app.Both\", \"app.InJar\", \"app.InDirset\", \"app.InJarset\"})\n"
    + "        s += Class.forName(c).getMethod(\"v\").invoke(null) + \" \";\n"
    + "      try (java.io.InputStream in = Main.class.getResourceAsStream(\"/app.properties\")) {\n"
    + "        System.out.println(s + new String(in.readAllBytes()) + \" \" + Main.class.getResource(\"/app.properties\").getProtocol());\n"
    + "      }\n"
    + "      Thread.sleep(200);\n"
    + "    }\n"
    + "  }\n"
    + "}\n";

  /** Compiles app.name, whose v() returns the value, into the folder. */
  private void compile(File out, String name, String value) throws Exception {
    File src = tmp.newFolder();
    write(new File(src, "app/" + name + ".java"), "package app; public class " + name + " { public static String v() { return \"" + value + "\"; } }");
    AgentRun.compile(src, out, null, "app/" + name + ".java");
  }

  @Test
  public void applicationClassPathLoadsFromRebelXmlMappingsFirstAndAfterAChange() throws Exception {
    File mapped = tmp.newFolder("mapped");
    File cp = tmp.newFolder("cp");
    compile(cp, "Both", "cp");
    write(new File(cp, "app.properties"), "cp");
    write(new File(cp, "rebel.xml"), "<application><classpath><dir name=\"${app.home}/classes\"/>"
        + "<jar name=\"" + mapped.getPath() + "/lib/util.jar\"/><dirset dir=\"" + mapped.getPath() + "/mods\"/>"
        + "<jarset dir=\"" + mapped.getPath() + "/jars\"/></classpath></application>");
    File classes = new File(mapped, "classes");
    compile(classes, "Both", "dir");
    write(new File(classes, "app.properties"), "dir");
    File jarClasses = tmp.newFolder();
    compile(jarClasses, "InJar", "jar");
    AgentRun.jar(new File(mapped, "lib/util.jar"), jarClasses);
    compile(new File(mapped, "mods/m1"), "InDirset", "dirset");
    File jarsetClasses = tmp.newFolder();
    compile(jarsetClasses, "InJarset", "jarset");
    AgentRun.jar(new File(mapped, "jars/x.jar"), jarsetClasses);
    AgentRun.jar(new File(tmp.getRoot(), "app.jar"), cp);
    File boot = tmp.newFolder("boot");
    write(new File(tmp.getRoot(), "src/Main.java"), MAIN);
    AgentRun.compile(new File(tmp.getRoot(), "src"), boot, null, "Main.java");

    File home = tmp.newFolder("home");
    Process p = AgentRun.start(home, null, Arrays.asList("-Dapp.home=" + mapped.getPath()),
        boot.getPath() + File.pathSeparator + new File(tmp.getRoot(), "app.jar").getPath(), "Main");
    try {
      AgentRun.waitFor(home, "dir jar dirset jarset dir file");
      compile(classes, "Both", "edited");
      write(new File(classes, "app.properties"), "edited");
      for (File f : new File[] { new File(classes, "app/Both.class"), new File(classes, "app.properties") })
        f.setLastModified(System.currentTimeMillis() + 2000);
      AgentRun.waitFor(home, "edited jar dirset jarset edited file");
    } finally {
      p.destroyForcibly();
    }
  }
}
