package org.zeroturnaround.javarebel.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collection;
import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.websphere.CompoundClassLoaderCBP;

import com.talnolio.javarebel.AgentRun;

/**
 * WebSphere (stand-in in stubs/hosts/websphere): a patched CompoundClassLoader keeps no negative
 * resource cache and serves class resources as a class resource source.
 */
public class WebSphereIntegrationTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void compoundClassLoaderDropsCachesAndServesResources() throws Exception {
    File classes = tmp.newFolder("host");
    AgentRun.compile(new File("stubs/hosts/websphere"), classes, null, "com/ibm/ws/classloader/CompoundClassLoader.java");
    String name = "com.ibm.ws.classloader.CompoundClassLoader";
    byte[] bytes = Files.readAllBytes(new File(classes, name.replace('.', '/') + ".class").toPath());
    byte[] patched = new CompoundClassLoaderCBP().process(getClass().getClassLoader(), name.replace('.', '/'), bytes);
    Class<?> type = HostClasses.defineIn(classes.toURI().toURL(), name, patched);
    URL junitJar = org.junit.Test.class.getProtectionDomain().getCodeSource().getLocation();
    ClassLoader loader = (ClassLoader) type.getConstructor(URL[].class, ClassLoader.class).newInstance(new URL[] {junitJar}, null);
    type.getMethod("findResource", String.class).invoke(loader, "no/such/resource.txt");
    Field bad = type.getDeclaredField("badResources");
    bad.setAccessible(true);
    assertEquals(0, ((Collection) bad.get(loader)).size());
    assertTrue(((ClassResourceSource) loader).getClassResource("org.junit.Test") != null);
  }
}
