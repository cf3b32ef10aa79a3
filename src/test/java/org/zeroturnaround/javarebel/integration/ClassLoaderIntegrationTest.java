package org.zeroturnaround.javarebel.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.classworlds.UberJarRealmClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.geronimo.JarFileClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.tcat.TcatClassLoaderFilter;
import org.zeroturnaround.javarebel.integration.tomcat.StandardClassLoaderCBP;

import com.talnolio.javarebel.ClassLoaderRegistry;

/**
 * Class loaders of Tomcat 6 (StandardClassLoader), Geronimo 2.1 and classworlds 1.1 patched as
 * the agent patches them, and the Tcat exclude filter over a Tcat-like directory tree.
 */
public class ClassLoaderIntegrationTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static byte[] patch(String name, ClassBytecodeProcessor... processors) throws Exception {
    byte[] bytes = HostClasses.bytes(name);
    for (ClassBytecodeProcessor p : processors)
      bytes = p.process(ClassLoaderIntegrationTest.class.getClassLoader(), name.replace('.', '/'), bytes);
    return bytes;
  }

  @Test
  public void tomcatStandardLoaderGetsItsOwnResourceLookups() throws Exception {
    String name = "org.apache.catalina.loader.StandardClassLoader";
    // In IntegrationPlugin's order: the generic processor first, then the Tomcat one.
    byte[] patched = patch(name, new FindClassClassBytecodeProcessor(), new StandardClassLoaderCBP());
    Class<?> type = HostClasses.defineWithJar(name, patched);
    File dir = tmp.newFolder("lib");
    Files.write(new File(dir, "app.properties").toPath(), new byte[] {'x'});
    ClassLoader loader = (ClassLoader) type.getConstructor(URL[].class, ClassLoader.class)
        .newInstance(new URL[] {dir.toURI().toURL()}, null);
    assertTrue(ClassLoaderRegistry.isRebelClassLoader(loader));
    assertEquals(type, type.getDeclaredMethod("findResource", String.class).getDeclaringClass());
    assertNotNull(loader.getResource("app.properties"));
    assertTrue(WebContainerIntegrationTest.calls(patched, "findResources").contains("org.zeroturnaround.javarebel.Integration.isResourceReplaced"));
  }

  @Test
  public void geronimoLoaderRegistersAndLoads() throws Exception {
    String name = "org.apache.geronimo.kernel.classloader.JarFileClassLoader";
    Class<?> type = HostClasses.defineWithJar(name, patch(name, new JarFileClassLoaderCBP()));
    File dir = tmp.newFolder("classes");
    File file = new File(dir, "rebeltest/Sample.class");
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), new org.zeroturnaround.bundled.javassist.ClassPool(true).makeClass("rebeltest.Sample").toBytecode());
    Class<?> artifact = type.getClassLoader().loadClass("org.apache.geronimo.kernel.repository.Artifact");
    Object id = artifact.getConstructor(String.class, String.class, String.class, String.class).newInstance("g", "a", "1", "jar");
    ClassLoader loader = (ClassLoader) type.getConstructor(artifact, URL[].class, ClassLoader.class)
        .newInstance(id, new URL[] {dir.toURI().toURL()}, getClass().getClassLoader());
    assertTrue(ClassLoaderRegistry.isRebelClassLoader(loader));
    assertEquals(loader, loader.loadClass("rebeltest.Sample").getClassLoader());
  }

  @Test
  public void classworldsUberJarLoaderRegisters() throws Exception {
    String name = "org.codehaus.classworlds.UberJarRealmClassLoader";
    Class<?> type = HostClasses.defineWithJar(name, patch(name, new UberJarRealmClassLoaderCBP()));
    ClassLoader host = type.getClassLoader();
    Class<?> world = host.loadClass("org.codehaus.classworlds.ClassWorld");
    Class<?> realmType = host.loadClass("org.codehaus.classworlds.DefaultClassRealm");
    Object realm = realmType.getConstructor(world, String.class).newInstance(world.getConstructor().newInstance(), "app");
    ClassLoader loader = (ClassLoader) type.getConstructor(realmType).newInstance(realm);
    assertTrue(ClassLoaderRegistry.isRebelClassLoader(loader));
  }

  @Test
  public void tcatFilterExcludesOnlyTheTcatAgentApplication() throws Exception {
    File home = tmp.newFolder("tcat");
    File classes = new File(home, "webapps/agent/WEB-INF/classes");
    File servlet = new File(classes, "com/mulesoft/tcat/monitoring/tomcat/TcatServlet.class");
    servlet.getParentFile().mkdirs();
    Files.write(servlet.toPath(), new byte[0]);
    File other = new File(home, "webapps/shop/WEB-INF/classes");
    other.mkdirs();
    String old = System.getProperty("catalina.home");
    System.setProperty("catalina.home", home.getPath());
    try {
      TcatClassLoaderFilter filter = new TcatClassLoaderFilter();
      assertTrue(filter.matches(new URLClassLoader(new URL[] {classes.toURI().toURL()})));
      assertFalse(filter.matches(new URLClassLoader(new URL[] {other.toURI().toURL()})));
    } finally {
      if (old == null) System.clearProperty("catalina.home"); else System.setProperty("catalina.home", old);
    }
  }
}
