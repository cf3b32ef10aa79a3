package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.talnolio.javarebel.AgentRun.write;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.talnolio.javarebel.support.resource.conf.AppConf;

/** rebel.xml mapping a class loader's class path to other directories (shared/gaps/resources.md J1, J2, J8). */
public class RebelXmlClassPathTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static String read(URL url) throws IOException {
    java.net.URLConnection con = url.openConnection();
    con.setUseCaches(false);
    try (InputStream in = con.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** The class path source that rebel.xml with this class path body gives. */
  private static RebelSourceProvider classPath(String body) {
    AppConf conf = AppConf.get(("<application><classpath>" + body + "</classpath></application>").getBytes(StandardCharsets.UTF_8), "test");
    return ResourceConfProcessor.getOrCreate(conf.getResources()).getClassPathSource();
  }

  @Test
  public void loaderWithRebelXmlLoadsClassAndEditedResourceFromMappedDirectory() throws Exception {
    File classes = tmp.newFolder("classes");
    write(new File(classes, "app.properties"), "greeting=new");
    write(new File(classes, "com/example/Hello.class"), "mapped class bytes");
    File jar = new File(tmp.getRoot(), "app.jar");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
      String[][] entries = {
          { "rebel.xml", "<application><classpath><dir name=\"" + classes.getCanonicalPath() + "\"/></classpath></application>" },
          { "app.properties", "greeting=old" },
          { "com/example/Hello.class", "jar class bytes" } };
      for (String[] e : entries) {
        out.putNextEntry(new JarEntry(e[0]));
        out.write(e[1].getBytes(StandardCharsets.UTF_8));
      }
    }
    URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, null);
    RebelResourceLoader resources = new RebelContext(loader, new ClassLoaderResourceSource(loader)).getClassSource();

    URL url = resources.findResourceUrl("app.properties");
    assertEquals(new File(classes, "app.properties").toURI().toURL(), url);
    assertEquals("greeting=new", read(url));
    assertEquals("mapped class bytes", new String(resources.searchClassResource("com.example.Hello").getBytes(), StandardCharsets.UTF_8));

    File props = new File(classes, "app.properties");
    write(props, "greeting=edited");
    props.setLastModified(System.currentTimeMillis() + 2000);
    assertEquals("greeting=edited", read(resources.findResourceUrl("app.properties")));
  }

  private static void writeJar(File jar, String name, String text) throws IOException {
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
      out.putNextEntry(new JarEntry(name));
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
  }

  @Test
  public void jarOnClassPathFollowsItsDeletionAndRebuild() throws Exception {
    File jar = new File(tmp.getRoot(), "lib.jar");
    writeJar(jar, "a.txt", "a");
    RebelSourceProvider source = classPath("<jar name=\"" + jar.getCanonicalPath() + "\"/>");
    assertEquals(jar.lastModified(), source.getLocalResource("").lastModified());
    // A rebuild deletes the jar first: its entries stay in use until it is back.
    jar.delete();
    assertNotNull(source.getLocalResource("a.txt"));
    writeJar(jar, "b.txt", "b");
    jar.setLastModified(System.currentTimeMillis() + 2000);
    assertEquals("b", new String(source.getLocalResource("b.txt").getBytes(), StandardCharsets.UTF_8));
  }

  @Test
  public void includeWithLeadingSlashMatches() throws Exception {
    File dir = tmp.newFolder("inc");
    write(new File(dir, "com/x/A.class"), "a");
    RebelSourceProvider source = classPath("<dir name=\"" + dir.getCanonicalPath() + "\" includes=\"/com/**\"/>");
    assertNotNull(source.getLocalResource("com/x/A.class"));
  }

  @Test
  public void dirWithExcludeStillListsSubdirectories() throws Exception {
    File dir = tmp.newFolder("exc");
    write(new File(dir, "sub/a.txt"), "a");
    write(new File(dir, "sub/ATest.class"), "t");
    RebelSourceProvider source = classPath("<dir name=\"" + dir.getCanonicalPath() + "\" excludes=\"**/*Test.class\"/>");
    java.util.Set paths = source.getRebelSources()[0].getAllPaths();
    assertTrue(paths.toString(), paths.contains("sub/") && paths.contains("sub/a.txt") && !paths.contains("sub/ATest.class"));
  }

  @Test
  public void oneBadElementKeepsTheRest() throws Exception {
    File dir = tmp.newFolder("good");
    write(new File(dir, "x.txt"), "x");
    RebelSourceProvider source = classPath("<dir/><dir name=\"" + dir.getCanonicalPath() + "\"><include/></dir><dir name=\"" + dir.getCanonicalPath() + "\"/>");
    assertNotNull(source.getLocalResource("x.txt"));
  }
}
