package com.talnolio.javarebel;

import static com.talnolio.javarebel.AgentRun.waitFor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

/** Reflection sees a reloaded class as it is now (issue 8). */
public class ReflectionReloadIT {

  private static final String MAIN = "package demo;\nimport java.lang.reflect.*;\nimport java.util.*;\n"
      + "public class Main {\n  public static void main(String[] a) throws Exception {\n"
      + "    while (true) {\n      Greeter g = new Greeter();\n"
      + "      List<String> names = new ArrayList<>();\n"
      + "      for (Method m : Greeter.class.getDeclaredMethods()) names.add(m.getName());\n"
      + "      Collections.sort(names);\n"
      + "      String line = \"methods=\" + names + \" ctors=\" + Greeter.class.getDeclaredConstructors().length;\n"
      + "      try { line += \" m2=\" + Greeter.class.getDeclaredMethod(\"m2\").invoke(g)\n"
      + "          + \" f2=\" + Greeter.class.getDeclaredField(\"f2\").get(g)\n"
      + "          + \" new=\" + Greeter.class.getDeclaredField(\"f2\").get(Greeter.class.getDeclaredConstructor(int.class).newInstance(9)); } catch (Exception e) { line += \" \" + e; }\n"
      + "      System.out.println(line);\n      Thread.sleep(500);\n    }\n  }\n}\n";
  private static final String V1 = "package demo;\npublic class Greeter {\n  public String m1() { return \"1\"; }\n}\n";
  private static final String V2 = "package demo;\npublic class Greeter {\n  public int f2 = 7;\n"
      + "  public Greeter() {}\n  public Greeter(int x) { f2 = x; }\n  public String m2() { return \"two\"; }\n}\n";

  @Test
  public void reflectionShowsTheReloadedClass() throws Exception {
    File dir = Files.createTempDirectory("reload-reflect").toFile();
    File src = new File(dir, "src/demo");
    src.mkdirs();
    Files.write(new File(src, "Main.java").toPath(), MAIN.getBytes(StandardCharsets.UTF_8));
    Files.write(new File(src, "Greeter.java").toPath(), V1.getBytes(StandardCharsets.UTF_8));
    File classes = new File(dir, "classes");
    AgentRun.compile(src.getParentFile(), classes, null, "demo/Main.java", "demo/Greeter.java");

    Process p = AgentRun.start(dir, null, Collections.<String>emptyList(), "classes", "demo.Main");
    try {
      waitFor(dir, "methods=[m1] ctors=1 ");
      Thread.sleep(1100);
      Files.write(new File(src, "Greeter.java").toPath(), V2.getBytes(StandardCharsets.UTF_8));
      AgentRun.compile(src.getParentFile(), classes, classes.getPath(), "demo/Greeter.java");
      // m1 removed, m2 and a constructor added, no generated member listed; the new members are used
      waitFor(dir, "methods=[m2] ctors=2 m2=two f2=7 new=9");
    } finally {
      p.destroyForcibly();
    }
  }

}
