package org.zeroturnaround.javarebel;

import static org.junit.Assert.assertTrue;
import static com.talnolio.javarebel.AgentRun.write;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.talnolio.javarebel.AgentRun;

/**
 * The SDK registry with the agent: a processor the application registers rewrites a class loaded
 * after it (and no other), and a grey-listed class name from an unsigned caller is refused; the
 * agent jar's path for a forked JVM, and a dependency reload listener.
 */
public class SdkIntegrationIT {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static final String CBP =
      "package demo;\n"
    + "import org.zeroturnaround.bundled.javassist.*;\n"
    + "public class ValueCBP extends org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor {\n"
    + "  public void process(ClassPool cp, ClassLoader cl, CtClass c) throws Exception {\n"
    + "    c.getDeclaredMethod(\"value\").setBody(\"{ return \\\"patched\\\"; }\");\n"
    + "  }\n"
    + "}\n";

  private static final String APP =
      "package demo;\n"
    + "public class App {\n"
    + "  public static void main(String[] a) throws Exception {\n"
    + "    org.zeroturnaround.javarebel.Integration sdk = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();\n"
    + "    if (a[0].equals(\"sdk\")) sdk.addIntegrationProcessor(\"demo.Later\", new ValueCBP());\n"
    + "    if (a[0].equals(\"grey\")) {\n"
    + "      try {\n"
    + "        sdk.addIntegrationProcessor(\"org.jboss.ejb.SessionContainer\", new ValueCBP());\n"
    + "        System.out.println(\"grey: accepted\");\n"
    + "      } catch (SecurityException e) { System.out.println(\"grey: refused \" + e.getMessage()); }\n"
    + "    }\n"
    + "    if (a[0].equals(\"fork\")) {\n"
    + "      java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList(\"java\", \"Main\"));\n"
    + "      org.zeroturnaround.javarebel.integration.util.JavaForkUtil.processArguments(args);\n"
    + "      System.out.println(\"fork \" + args);\n"
    + "    }\n"
    + "    if (a[0].equals(\"dependency\")) {\n"
    + "      org.zeroturnaround.javarebel.ReloaderFactory.getInstance().addDependencyReloadListener(App.class, new Class[] {Target.class, Later.class},\n"
    + "          new org.zeroturnaround.javarebel.ClassEventListener() {\n"
    + "            public void onClassEvent(int type, Class c) { System.out.println(\"dependency event \" + c.getName()); }\n"
    + "            public int priority() { return 0; }\n"
    + "          });\n"
    + "      java.io.File cls = new java.io.File(a[1], \"demo/Target.class\");\n"
    + "      java.nio.file.Files.copy(new java.io.File(a[2], \"demo/Target.class\").toPath(), cls.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);\n"
    + "      cls.setLastModified(System.currentTimeMillis() + 2000);\n"
    + "      for (int i = 0; i < 50 && Target.value().equals(\"original\"); i++) Thread.sleep(200);\n"
    + "    }\n"
    + "    System.out.println(\"Target=\" + Target.value() + \" Later=\" + Later.value());\n"
    + "  }\n"
    + "}\n";

  private String run(String arg) throws Exception {
    File src = tmp.newFolder("src", "demo");
    write(new File(src, "ValueCBP.java"), CBP);
    write(new File(src, "App.java"), APP);
    write(new File(src, "Target.java"), "package demo; public class Target { public static String value() { return \"original\"; } }");
    write(new File(src, "Later.java"), "package demo; public class Later { public static String value() { return \"original\"; } }");
    File app = tmp.newFolder("app");
    String agent = new File(System.getProperty("agent.jar", "target/javarebel.jar")).getPath();
    AgentRun.compile(src.getParentFile(), app, agent, "demo/ValueCBP.java", "demo/App.java", "demo/Target.java", "demo/Later.java");
    write(new File(src, "Target.java"), "package demo; public class Target { public static String value() { return \"changed\"; } }");
    File v2 = tmp.newFolder("v2");
    AgentRun.compile(src.getParentFile(), v2, agent, "demo/Target.java");
    return AgentRun.run(tmp.newFolder("work"), null, Collections.<String>emptyList(), app.getPath(), "demo.App", arg, app.getPath(), v2.getPath());
  }

  @Test
  public void processorAddedByApplicationRewritesClassLoadedAfterIt() throws Exception {
    String out = run("sdk");
    assertTrue(out, out.contains("Target=original Later=patched"));
  }

  @Test
  public void forkedJvmGetsTheAgentJar() throws Exception {
    String out = run("fork");
    assertTrue(out, out.contains("fork [java, -javaagent:" + new File(System.getProperty("agent.jar", "target/javarebel.jar")).getAbsolutePath() + ", Main]"));
  }

  @Test
  public void dependencyListenerHearsOfOneRecompiledDependency() throws Exception {
    String out = run("dependency");
    assertTrue(out, out.contains("dependency event demo.App") && out.contains("Target=changed"));
  }

  @Test
  public void greyListedClassFromUnsignedCallerIsRefused() throws Exception {
    String out = run("grey");
    assertTrue(out, out.contains("grey: refused Only signed plugins can change 'org.jboss.ejb.SessionContainer'."));
  }
}
