package com.talnolio.javarebel;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Reloading an enum re-runs its static initializer (ClassInitClassVisitor, StaticFieldCopyVisitor). */
public class EnumReloadIT {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void constantAddedToReloadedEnumIsInValues() throws Exception {
    File src = tmp.newFolder("src");
    new File(src, "v2").mkdirs();
    for (String s : new String[] {"EnumMain.java", "Color.java", "v2/Color.java"}) {
      try (InputStream in = EnumReloadIT.class.getResourceAsStream("/enums/" + s)) {
        Files.write(new File(src, s).toPath(), in.readAllBytes());
      }
    }
    File classes = tmp.newFolder("classes");
    File v2 = tmp.newFolder("v2");
    AgentRun.compile(src, classes, null, "EnumMain.java", "Color.java");
    AgentRun.compile(src, v2, null, "v2/Color.java");
    File conf = tmp.newFolder("conf");
    Files.write(new File(conf, "rebel.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<application><classpath><dir name=\""
        + classes.getAbsolutePath() + "\"/></classpath></application>\n").getBytes());
    String out = AgentRun.run(tmp.getRoot(), null, Collections.<String>emptyList(), classes.getPath() + File.pathSeparator + conf.getPath(),
        "EnumMain", classes.getPath(), v2.getPath());
    assertTrue(out, out.contains("before [RED, GREEN]") && out.contains("after [RED, GREEN, BLUE] 2"));
  }
}
