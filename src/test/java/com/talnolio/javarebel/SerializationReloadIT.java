package com.talnolio.javarebel;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The agent's rewrites of ObjectStreamClass and its FieldReflector. */
public class SerializationReloadIT {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void reloadedClassWithAddedFieldsRoundTrips() throws Exception {
    File src = tmp.newFolder("src");
    new File(src, "v2").mkdirs();
    for (String s : new String[] {"SerMain.java", "Point.java", "v2/Point.java"}) {
      try (InputStream in = SerializationReloadIT.class.getResourceAsStream("/serialization/" + s)) {
        Files.write(new File(src, s).toPath(), in.readAllBytes());
      }
    }
    File classes = tmp.newFolder("classes");
    File v2 = tmp.newFolder("v2");
    AgentRun.compile(src, classes, null, "SerMain.java", "Point.java");
    AgentRun.compile(src, v2, null, "v2/Point.java");
    File conf = tmp.newFolder("conf");
    Files.write(new File(conf, "rebel.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<application><classpath><dir name=\""
        + classes.getAbsolutePath() + "\"/></classpath></application>\n").getBytes());
    String out = AgentRun.run(tmp.getRoot(), null, Collections.<String>emptyList(), classes.getPath() + File.pathSeparator + conf.getPath(),
        "SerMain", classes.getPath(), v2.getPath());
    assertTrue(out, out.contains("before 1") && out.contains("serial x=1 y=why z=7"));
  }
}
