package com.talnolio.javarebel;

import static org.junit.Assert.assertTrue;
import static com.talnolio.javarebel.AgentRun.write;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Plugin loading with the agent: a plugin named by -Drebel.plugin, and a plugin jar in plugins/ beside
 * the agent; the preinit of each registers a processor that rewrites demo.Target. A plugin file that
 * is not a jar is reported.
 */
public class PluginLoadingIT {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static final String PLUGIN =
      "package demo;\n"
    + "public class DemoPlugin implements org.zeroturnaround.javarebel.Plugin {\n"
    + "  public void preinit() {\n"
    + "    org.zeroturnaround.javarebel.IntegrationFactory.getInstance().addIntegrationProcessor(\"demo.Target\", new ValueCBP());\n"
    + "  }\n"
    + "  public boolean checkDependencies(ClassLoader cl, org.zeroturnaround.javarebel.ClassResourceSource crs) { return true; }\n"
    + "  public String getId() { return \"demo_plugin\"; }\n"
    + "  public String getName() { return \"Demo\"; }\n"
    + "  public String getDescription() { return null; }\n"
    + "  public String getAuthor() { return null; }\n"
    + "  public String getWebsite() { return null; }\n"
    + "}\n";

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
    + "    System.out.println(\"Target=\" + Target.value() + \" Later=\" + Later.value());\n"
    + "  }\n"
    + "}\n";

  private File app;
  private File agentDir;

  private void build() throws Exception {
    File src = tmp.newFolder("src", "demo");
    write(new File(src, "DemoPlugin.java"), PLUGIN);
    write(new File(src, "ValueCBP.java"), CBP);
    write(new File(src, "App.java"), APP);
    write(new File(src, "Target.java"), "package demo; public class Target { public static String value() { return \"original\"; } }");
    write(new File(src, "Later.java"), "package demo; public class Later { public static String value() { return \"original\"; } }");
    app = tmp.newFolder("app");
    AgentRun.compile(src.getParentFile(), app, agentJar().getPath(),
        "demo/DemoPlugin.java", "demo/ValueCBP.java", "demo/App.java", "demo/Target.java", "demo/Later.java");
    // A copy of the agent jar in a folder of its own, so a plugins/ folder can sit beside it; the
    // plus sign in its name is part of the path.
    agentDir = tmp.newFolder("agent+1");
    Files.copy(agentJar().toPath(), new File(agentDir, agentJar().getName()).toPath());
  }

  private static File agentJar() {
    return new File(System.getProperty("agent.jar", "target/javarebel.jar"));
  }

  private String run(String classPath, String... args) throws Exception {
    File work = tmp.newFolder();
    java.util.List<String> cmd = new java.util.ArrayList<>();
    cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    cmd.addAll(AgentRun.JDK17_OPTIONS);
    cmd.add("-javaagent:" + new File(agentDir, agentJar().getName()).getAbsolutePath());
    cmd.add("-Duser.home=" + work.getAbsolutePath());
    cmd.add("-Drebel.disable_update=true");
    cmd.addAll(Arrays.asList(args).subList(0, args.length - 1));
    cmd.add("-cp");
    cmd.add(classPath);
    cmd.add("demo.App");
    cmd.add(args[args.length - 1]);
    Process p = new ProcessBuilder(cmd).directory(work).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    p.waitFor();
    return out;
  }

  @Test
  public void pluginNamedByPropertyIsStarted() throws Exception {
    build();
    String out = run(app.getPath(), "-Drebel.plugin=demo.DemoPlugin", "-");
    assertTrue(out, out.contains("Target=patched Later=original"));
  }

  @Test
  public void pluginJarInPluginsFolderIsStarted() throws Exception {
    build();
    File plugins = new File(agentDir, "plugins");
    plugins.mkdirs();
    Manifest mf = new Manifest();
    mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    mf.getMainAttributes().putValue("JavaRebel-Plugin", "demo.DemoPlugin");
    try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(plugins, "demo-plugin.jar")), mf)) {
      for (String c : new String[] {"demo/DemoPlugin.class", "demo/ValueCBP.class"}) {
        jar.putNextEntry(new JarEntry(c));
        jar.write(Files.readAllBytes(new File(app, c).toPath()));
        jar.closeEntry();
      }
    }
    // A jar without a manifest beside it is passed over.
    try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(plugins, "lib.jar")))) {
      jar.putNextEntry(new JarEntry("a.txt"));
      jar.closeEntry();
    }
    // The plugin lives only in its jar: the class it names and the processor class it refers to.
    new File(app, "demo/DemoPlugin.class").delete();
    new File(app, "demo/ValueCBP.class").delete();
    String out = run(app.getPath(), "-");
    assertTrue(out, out.contains("Target=patched Later=original"));
  }

  @Test
  public void pluginFileThatIsNotAJarIsReportedAndTheApplicationRuns() throws Exception {
    build();
    File broken = new File(agentDir, "broken.jar");
    write(broken, "x");
    String out = run(app.getPath(), "-Drebel.plugins=" + broken.getPath(), "-");
    assertTrue(out, out.contains("Failed to read a plugin from " + broken.toURI()) && out.contains("Target=original Later=original"));
  }
}
