package com.talnolio.javarebel;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Usage statistics: reload events counted by UsageStatsThread and reported by StatisticsImpl on the next start. */
public class UsageStatsIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static final String APP =
      "public class App { public static void main(String[] a) throws Exception {"
      + " if (a[0].equals(\"reload\")) {"
      + "  new com.talnolio.javarebel.UsageStatsThread().start();"
      + "  for (int i = 0; i < 2; i++) { com.talnolio.javarebel.SDKReloaderImpl.fireReloadListeners(App.class); Thread.sleep(5500); }"
      + "  System.out.println(\"records=\" + com.talnolio.javarebel.UsageStatsThread.getRecordCount());"
      + " } else {"
      + "  org.zeroturnaround.javarebel.Statistics s = new com.talnolio.javarebel.StatisticsImpl();"
      + "  System.out.println(\"last30=\" + s.redeployCountLast30Days() + \" last365=\" + s.redeployCountLast365Days());"
      + " } } }";

  @Test
  public void twoReloadsAreReportedAsTwo() throws Exception {
    File src = tmp.newFolder("src");
    Files.write(new File(src, "App.java").toPath(), APP.getBytes(StandardCharsets.UTF_8));
    File classes = tmp.newFolder("classes");
    AgentRun.compile(src, classes, AgentJarIT.agentJar().getAbsolutePath(), "App.java");
    File home = tmp.newFolder("home");

    String out = AgentRun.runOnClassPath(home, Collections.<String>emptyList(), classes.getAbsolutePath(), "App", "reload");
    assertTrue(out, out.contains("records=2"));
    out = AgentRun.runOnClassPath(home, Collections.<String>emptyList(), classes.getAbsolutePath(), "App", "report");
    assertTrue(out, out.contains("last30=2 last365=2"));
  }
}
