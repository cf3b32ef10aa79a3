package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.tools.ToolProvider;

import org.junit.Assert;

/** Test helper: compiles small sources and runs a child JVM with the packaged agent, as the README starts it. */
public class AgentRun {

  public static final List<String> JDK17_OPTIONS = Arrays.asList(
      "--add-opens", "java.base/java.lang=ALL-UNNAMED",
      "--add-opens", "java.base/java.lang.reflect=ALL-UNNAMED",
      "--add-opens", "java.base/java.util=ALL-UNNAMED",
      "--add-reads", "java.base=ALL-UNNAMED",
      "--add-exports", "java.base/sun.reflect.annotation=ALL-UNNAMED");

  /** Compiles the sources (path relative to srcDir) into outDir with javac. */
  public static void compile(File srcDir, File outDir, String classPath, String... sources) {
    outDir.mkdirs();
    List<String> args = new ArrayList<>(Arrays.asList("-d", outDir.getPath(), "-cp", classPath == null ? outDir.getPath() : classPath));
    for (String s : sources) args.add(new File(srcDir, s).getPath());
    if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0)
      throw new IllegalStateException("javac failed for " + Arrays.toString(sources));
  }

  /** Starts java with the JDK 17 options, the agent (agentArgs may be null), the extra JVM options and the class path and main class; returns the process. */
  public static Process start(File workDir, String agentArgs, List<String> jvmOptions, String classPath, String main, String... args) throws IOException {
    List<String> cmd = new ArrayList<>();
    cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    cmd.addAll(JDK17_OPTIONS);
    if (agentArgs != NO_AGENT)
      cmd.add("-javaagent:" + AgentJarIT.agentJar().getAbsolutePath() + (agentArgs == null ? "" : "=" + agentArgs));
    cmd.add("-Duser.home=" + workDir.getAbsolutePath());
    // No run asks the update server that the code names; a test that wants the check sets rebel.update_url and rebel.disable_update=false.
    cmd.add("-Drebel.disable_update=true");
    cmd.addAll(jvmOptions);
    cmd.add("-cp");
    cmd.add(classPath);
    cmd.add(main);
    cmd.addAll(Arrays.asList(args));
    ProcessBuilder pb = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true);
    pb.redirectOutput(new File(workDir, "out.txt"));
    return pb.start();
  }

  /** agentArgs value for a JVM without -javaagent (runOnClassPath). */
  public static final String NO_AGENT = new String("no agent");

  /** Runs without -javaagent, the agent jar first on the class path, so the main can call the agent's classes itself. */
  public static String runOnClassPath(File workDir, List<String> jvmOptions, String classPath, String main, String... args) throws Exception {
    return run(workDir, NO_AGENT, jvmOptions, AgentJarIT.agentJar().getAbsolutePath() + File.pathSeparator + classPath, main, args);
  }

  /** Runs to the end (at most the given seconds) and returns everything the JVM printed. */
  public static String run(File workDir, String agentArgs, List<String> jvmOptions, String classPath, String main, String... args) throws Exception {
    Process p = start(workDir, agentArgs, jvmOptions, classPath, main, args);
    if (!p.waitFor(120, TimeUnit.SECONDS)) {
      p.destroyForcibly();
      throw new IllegalStateException("timed out: " + output(workDir));
    }
    return output(workDir);
  }

  /** Source of demo.Greeter, whose greet() returns the word. */
  public static String greeter(String word) {
    return "package demo;\npublic class Greeter { public String greet() { return \"" + word + "\"; } }\n";
  }

  /** Writes the text to the file (UTF-8), making its folder. */
  public static void write(File f, String text) throws IOException {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /** Packs the folder's contents into the jar with the JDK's jar tool, making the jar's folder. */
  public static void jar(File jar, File dir) {
    jar.getParentFile().mkdirs();
    java.util.spi.ToolProvider.findFirst("jar").get().run(System.out, System.err, "cf", jar.getPath(), "-C", dir.getPath(), ".");
  }

  /** Waits up to 20 s for the text in what the JVM started in dir printed; fails with that output otherwise. */
  public static void waitFor(File dir, String text) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end) {
      if (output(dir).contains(text)) return;
      Thread.sleep(200);
    }
    Assert.fail("no '" + text + "' in: " + output(dir));
  }

  public static String output(File workDir) throws IOException {
    return new String(Files.readAllBytes(new File(workDir, "out.txt").toPath()), StandardCharsets.UTF_8);
  }
}
