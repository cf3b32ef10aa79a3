package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.RebelSource;

/** SDK query: the sources that rebel.xml gives a web application's classes directory (shared/gaps/resources.md J9). */
public class RebelSourceLocatorTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void classesDirWithRebelXmlGivesItsMappedDirectory() throws Exception {
    File classes = tmp.newFolder("classes");
    File mapped = tmp.newFolder("mapped").getCanonicalFile();
    assertNull(new RebelSourceLocator().getRebelClassPathSources(classes));

    Files.write(new File(classes, "rebel.xml").toPath(), ("<application><classpath><dir name=\""
        + mapped.getPath() + "\"/></classpath></application>").getBytes(StandardCharsets.UTF_8));
    RebelSource[] sources = new RebelSourceLocator().getRebelClassPathSources(classes);
    assertEquals(1, sources.length);
    assertEquals(mapped, sources[0].getDir().getCanonicalFile());
  }
}
