package com.talnolio.javarebel;

import static com.talnolio.javarebel.AgentRun.waitFor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

/** The README's example: a running application picks up a recompiled class, and what a recompile may add. */
public class ReloadExampleIT {

  private static final String GREETER_B = "package demo;\npublic class Greeter {\n"
      + "  public String greet() { return \"B\"; }\n  public String unused() { return \"x\"; }\n}\n";
  // adds a field and a public method and uses them; removes unused()
  private static final String GREETER_C = "package demo;\npublic class Greeter {\n  private int count;\n"
      + "  public String greet() { return \"C\" + next(); }\n  public int next() { return ++count; }\n}\n";

  @Test
  public void recompiledClassShowsWithoutRestart() throws Exception {
    File dir = Files.createTempDirectory("reload-example").toFile();
    File src = new File(dir, "src");
    copy(new File("example/src/demo/Main.java"), new File(src, "demo/Main.java"));
    copy(new File("example/src/demo/Greeter.java"), new File(src, "demo/Greeter.java"));
    copy(new File("example/conf/rebel.xml"), new File(dir, "conf/rebel.xml"));
    File classes = new File(dir, "classes");
    String agent = AgentJarIT.agentJar().getAbsolutePath();
    AgentRun.compile(src, classes, agent, "demo/Main.java", "demo/Greeter.java");

    Process p = AgentRun.start(dir, null, Collections.<String>emptyList(), "classes" + File.pathSeparator + "conf", "demo.Main");
    try {
      waitFor(dir, "A\n");
      change(src, classes, agent, GREETER_B);
      waitFor(dir, "B\n");
      waitFor(dir, "Reloaded demo.Greeter");
      change(src, classes, agent, GREETER_C);
      waitFor(dir, "C2\n");
    } finally {
      p.destroyForcibly();
    }
  }

  /**
   * One recompile of members/v2/Shop.java: added methods of each access and a constructor called from the class and
   * from another one, a method added to an interface and to a superclass and overridden, a default method (before and
   * after the reload) and one the reload adds to an interface, an added anonymous and inner class, an enum constant with a body, lambdas and a method reference to an added method, and an added class that uses added members of another.
   */
  @Test
  public void addedMembersAndClassesShowWithoutRestart() throws Exception {
    File dir = Files.createTempDirectory("reload-members").toFile();
    File members = new File("src/test/resources/members");
    copy(new File("example/conf/rebel.xml"), new File(dir, "conf/rebel.xml"));
    File classes = new File(dir, "classes");
    AgentRun.compile(members, classes, null, "Main.java", "Shop.java");

    Process p = AgentRun.start(dir, null, Collections.<String>emptyList(), "classes" + File.pathSeparator + "conf", "shop.Main");
    try {
      waitFor(dir, "total=1 till=1 sub=base item=tag mode=AB lam=1\n");
      Thread.sleep(1100); // a new file time stamp
      AgentRun.compile(new File(members, "v2"), classes, classes.getPath(), "Shop.java");
      waitFor(dir, "total=pubpkgprotfin5anoninnerp till=pub7L sub=sub item=tag2xx mode=Ab2 lam=str!pub3\n");
    } finally {
      p.destroyForcibly();
    }
  }

  private static void change(File src, File classes, String agent, String source) throws Exception {
    Thread.sleep(1100); // a new file time stamp
    Files.write(new File(src, "demo/Greeter.java").toPath(), source.getBytes(StandardCharsets.UTF_8));
    AgentRun.compile(src, classes, agent + File.pathSeparator + classes.getPath(), "demo/Greeter.java");
  }

  private static void copy(File from, File to) throws Exception {
    to.getParentFile().mkdirs();
    Files.copy(from.toPath(), to.toPath());
  }
}
