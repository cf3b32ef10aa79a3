package org.zeroturnaround.javarebel.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.generic.RestrictedClassResourceSource;

/** The SDK's resource helpers over a directory and a jar. */
public class SupportResourcesTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void lookupsOverDirectoryAndJar() throws Exception {
    File dir = tmp.newFolder("dir");
    Files.write(new File(dir, "a.txt").toPath(), "from dir".getBytes());
    File jar = tmp.newFile("x.jar");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
      out.putNextEntry(new JarEntry("a.txt"));
      out.write("from jar".getBytes());
      out.closeEntry();
    }

    assertEquals("from dir", new String(new FileResource(new File(dir, "a.txt")).getBytes()));
    assertEquals(new File(dir, "a.txt").lastModified(), new FileResource(new File(dir, "a.txt").toURI().toURL()).lastModified());
    assertEquals("from jar", new String(new URLResource(new URL("jar:" + jar.toURI() + "!/a.txt")).getBytes()));

    URLClassLoader loader = new URLClassLoader(new URL[] {dir.toURI().toURL(), jar.toURI().toURL()}, null);
    RestrictedClassResourceSource source = new RestrictedClassResourceSource(loader);
    assertEquals("from dir", new String(source.getLocalResource("a.txt").getBytes()));
    Resource[] all = source.getLocalResources("a.txt");
    assertEquals(2, all.length);
    assertEquals("from jar", new String(all[1].getBytes()));
    assertNull(source.getLocalResource("missing.txt"));
  }
}
