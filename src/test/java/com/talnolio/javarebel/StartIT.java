package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Agent start-up on JDK 17: premain, the ClassLoader hook into RuntimeInstall.transform, and the bootstrap jar. */
public class StartIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File write(File dir, String path, String source) throws Exception {
    File f = new File(dir, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), source.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  private String log(File home) throws Exception {
    return new String(Files.readAllBytes(new File(home, ".javarebel/javarebel.log").toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void agentStartsAndLogsTheMainClass() throws Exception {
    File src = tmp.newFolder("src");
    write(src, "app/Main.java", "package app; public class Main { public static void main(String[] a) { System.out.println(\"app end \" + a.length); } }");
    File classes = new File(tmp.getRoot(), "classes");
    AgentRun.compile(src, classes, null, "app/Main.java");
    File home = tmp.newFolder("home");
    String out = AgentRun.run(home, null, Arrays.asList("-Drebel.log=true"), classes.getAbsolutePath(), "app.Main", "x");
    assertTrue(out, out.contains("app end 1"));
    assertTrue(out, log(home).contains("Main class: app.Main"));
  }

  @Test
  public void classOfLoaderNamedInAgentArgsPassesTransformAndReloadsWithoutRebelXml() throws Exception {
    File src = tmp.newFolder("src");
    write(src, "app/MyLoader.java", "package app; public class MyLoader extends java.net.URLClassLoader {"
        + " public MyLoader(java.net.URL[] u) { super(u, null); }"
        + " protected Class<?> findClass(String n) throws ClassNotFoundException { return super.findClass(n); } }");
    write(src, "app/Main.java", "package app; public class Main { public static void main(String[] a) throws Exception {"
        + " Object g = new MyLoader(new java.net.URL[] { new java.io.File(a[0]).toURI().toURL() }).loadClass(\"demo.Greeter\").getConstructor().newInstance();"
        + " for (int i = 0; i < 200; i++) { System.out.println(\"greet \" + g.getClass().getMethod(\"greet\").invoke(g)); Thread.sleep(200); } } }");
    File classes = new File(tmp.getRoot(), "classes");
    AgentRun.compile(src, classes, null, "app/MyLoader.java", "app/Main.java");
    write(src, "demo/Greeter.java", AgentRun.greeter("one"));
    File plugins = new File(tmp.getRoot(), "plugins");
    AgentRun.compile(src, plugins, null, "demo/Greeter.java");
    File home = tmp.newFolder("home");
    Process p = AgentRun.start(home, "app.MyLoader", Arrays.asList("-Drebel.log=true", "-Drebel.log.trace=true"),
        classes.getAbsolutePath(), "app.Main", plugins.getAbsolutePath());
    try {
      AgentRun.waitFor(home, "greet one");
      assertTrue(log(home), log(home).contains("Class 'app/MyLoader' processed by"));
      // With trace on, RuntimeInstall.transform dumps every class it passes beside the log.
      assertTrue(new File(home, ".javarebel/dump/demo/Greeter.class").isFile());
      Thread.sleep(1100); // a new file time stamp
      write(src, "demo/Greeter.java", AgentRun.greeter("two"));
      AgentRun.compile(src, plugins, null, "demo/Greeter.java");
      AgentRun.waitFor(home, "greet two");
    } finally {
      p.destroyForcibly();
    }
  }

  @Test
  public void debuggerRedefineOfManagedClassIsAnsweredByTheAgent() throws Exception {
    File src = tmp.newFolder("src");
    write(src, "app/Loop.java", "package app; public class Loop { public static void main(String[] a) throws Exception {"
        + " for (int i = 0; i < 16; i++) { System.out.println(\"tick \" + new Loop().v()); Thread.sleep(500); } }"
        + " String v() { return \"A\"; } }");
    File classes = new File(tmp.getRoot(), "classes");
    AgentRun.compile(src, classes, null, "app/Loop.java");
    File home = tmp.newFolder("home");
    int port;
    try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
      port = s.getLocalPort();
    }
    Process app = AgentRun.start(home, null, Arrays.asList("-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:" + port),
        classes.getAbsolutePath(), "app.Loop");
    long end = System.currentTimeMillis() + 60000;
    while (!AgentRun.output(home).contains("tick") && System.currentTimeMillis() < end) Thread.sleep(200);
    // The debugger sends the class file as compiled; the loaded class is the agent's instrumented
    // version, so the JVM accepts the redefinition only when HotSwapTransformer supplies the agent's bytes.
    Process jdb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/jdb").getPath(), "-attach", "127.0.0.1:" + port)
        .redirectErrorStream(true).start();
    jdb.getOutputStream().write(("redefine app.Loop " + new File(classes, "app/Loop.class").getAbsolutePath() + "\nexit\n").getBytes(StandardCharsets.UTF_8));
    jdb.getOutputStream().close();
    String jdbOut = new String(jdb.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(jdb.waitFor(60, TimeUnit.SECONDS));
    assertTrue(app.waitFor(60, TimeUnit.SECONDS));
    assertTrue(jdbOut, jdbOut.contains("Initializing jdb"));
    assertTrue(jdbOut, !jdbOut.contains("Error redefining"));
    assertTrue(AgentRun.output(home), AgentRun.output(home).contains("tick A"));
  }

  @Test
  public void installWritesTheBootstrapJar() throws Exception {
    File home = tmp.newFolder("home");
    File jar = new File(tmp.getRoot(), "out/b.jar");
    List<String> cmd = new ArrayList<>();
    cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    cmd.addAll(AgentRun.JDK17_OPTIONS);
    cmd.addAll(Arrays.asList("-Duser.home=" + home.getAbsolutePath(), "-Drebel.bootstrap=" + jar.getAbsolutePath(),
        "-cp", AgentJarIT.agentJar().getAbsolutePath(), "com.talnolio.javarebel.java4.Install"));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(home, "out.txt")).start();
    assertTrue(p.waitFor(120, TimeUnit.SECONDS));
    String out = AgentRun.output(home);
    assertEquals(out, 0, p.exitValue());
    try (JarFile jf = new JarFile(jar)) {
      assertTrue(out, jf.getEntry("java/lang/ClassLoader.class") != null);
      assertTrue(out, jf.getEntry("java/lang/Class.class") != null);
      Properties props = new Properties();
      props.load(jf.getInputStream(jf.getEntry("javarebel-bootstrap.properties")));
      assertEquals(new JarFile(AgentJarIT.agentJar()).getManifest().getMainAttributes().getValue("Specification-Version"),
          props.getProperty("rebel.version"));
    }
  }
}
