package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The licence gate that premain runs at start-up with -javaagent: evaluation period, licence files, and Install -license.
 */
public class LicenceGateIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static final String APP =
      "public class App { public static void main(String[] a) {"
      + " System.out.println(\"reloadEnabled=\" + org.zeroturnaround.javarebel.ReloaderFactory.getInstance().isReloadEnabled()); } }";

  private String app() throws Exception {
    File src = tmp.newFolder("src");
    Files.write(new File(src, "App.java").toPath(), APP.getBytes(StandardCharsets.UTF_8));
    File classes = new File(tmp.getRoot(), "classes");
    AgentRun.compile(src, classes, AgentJarIT.agentJar().getAbsolutePath(), "App.java");
    return classes.getAbsolutePath();
  }

  @Test
  public void freshMachineRunsEvaluationWithReloading() throws Exception {
    File home = tmp.newFolder("home");
    String out = AgentRun.run(home, null, Collections.<String>emptyList(), app(), "App");
    assertTrue(out, out.matches("(?s).*Evaluation copy, valid until \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d \\((29|30) days left\\).*"));
    assertTrue(out, out.contains("reloadEnabled=true"));
  }

  @Test
  public void licenceFileIsReportedInvalidAndEvaluationGoesOn() throws Exception {
    File home = tmp.newFolder("home");
    File licence = tmp.newFile("some.lic");
    Files.write(licence.toPath(), "not a licence".getBytes(StandardCharsets.UTF_8));
    String out = AgentRun.run(home, null, Arrays.asList("-Drebel.license=" + licence.getAbsolutePath()), app(), "App");
    assertTrue(out, out.contains("License file " + licence.getAbsolutePath() + " is invalid"));
    assertTrue(out, out.contains("Evaluation copy, valid until"));
    assertTrue(out, out.contains("reloadEnabled=true"));
  }

  @Test
  public void evaluationStartedOver30DaysAgoDisablesReloading() throws Exception {
    File home = tmp.newFolder("home");
    String classPath = app();
    AgentRun.run(home, null, Collections.<String>emptyList(), classPath, "App");

    // Move the stored start back 31 days, with the digest the store keeps beside it.
    Path prefs = findEvaluationStore(home);
    Date start = new Date(System.currentTimeMillis() - 31L * 86400000L);
    HashMap<String, Object> data = new HashMap<>();
    data.put("start-date", start);
    data.put("digest", MessageDigest.getInstance("SHA").digest(serialize(start)));
    String xml = new String(Files.readAllBytes(prefs), StandardCharsets.UTF_8);
    String moved = xml.replaceFirst("(key=\"evalString\" value=\")[^\"]*\"",
        Matcher.quoteReplacement("key=\"evalString\" value=\"" + Base64.getEncoder().encodeToString(serialize(data)) + "\""));
    assertFalse(xml.equals(moved));
    Files.write(prefs, moved.getBytes(StandardCharsets.UTF_8));

    String out = AgentRun.run(home, null, Collections.<String>emptyList(), classPath, "App");
    assertTrue(out, out.contains("evaluation period started") && out.contains("expired") && out.contains("Reloading is disabled."));
    assertTrue(out, out.contains("reloadEnabled=false"));
  }

  @Test
  public void installLicenseWritesNoFileWithoutLicence() throws Exception {
    File home = tmp.newFolder("home");
    File licence = tmp.newFile("some.lic");
    Files.write(licence.toPath(), "not a licence".getBytes(StandardCharsets.UTF_8));
    File target = tmp.newFile("out.lic");
    Files.write(target.toPath(), "old".getBytes(StandardCharsets.UTF_8));

    List<String> cmd = new ArrayList<>();
    cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    cmd.addAll(AgentRun.JDK17_OPTIONS);
    cmd.addAll(Arrays.asList("-Duser.home=" + home.getAbsolutePath(), "-Drebel.license=" + licence.getAbsolutePath(),
        "-cp", AgentJarIT.agentJar().getAbsolutePath(), "com.talnolio.javarebel.java4.Install",
        "-license", target.getAbsolutePath(), "someone"));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(home, "out.txt")).start();
    assertTrue(p.waitFor(60, TimeUnit.SECONDS));
    String out = AgentRun.output(home);
    assertEquals(out, 0, p.exitValue());
    assertTrue(out, out.contains("is invalid"));
    assertFalse(target.exists());
  }

  private static Path findEvaluationStore(File home) throws Exception {
    try (Stream<Path> files = Files.walk(new File(home, ".java/.userPrefs").toPath())) {
      List<Path> found = files.filter(f -> f.getFileName().toString().equals("prefs.xml")).filter(f -> {
        try {
          return new String(Files.readAllBytes(f), StandardCharsets.UTF_8).contains("key=\"evalString\"");
        }
        catch (Exception e) {
          return false;
        }
      }).collect(Collectors.toList());
      assertEquals(1, found.size());
      return found.get(0);
    }
  }

  private static byte[] serialize(Serializable o) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(o);
    out.flush();
    return bytes.toByteArray();
  }
}
