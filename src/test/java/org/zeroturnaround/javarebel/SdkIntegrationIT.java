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
 * after it (and no other), and a grey-listed class name from an unsigned caller is refused.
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
    return AgentRun.run(tmp.newFolder("work"), null, Collections.<String>emptyList(), app.getPath(), "demo.App", arg);
  }

  @Test
  public void processorAddedByApplicationRewritesClassLoadedAfterIt() throws Exception {
    String out = run("sdk");
    assertTrue(out, out.contains("Target=original Later=patched"));
  }

  @Test
  public void greyListedClassFromUnsignedCallerIsRefused() throws Exception {
    String out = run("grey");
    assertTrue(out, out.contains("grey: refused Only signed plugins can change 'org.jboss.ejb.SessionContainer'."));
  }
}
