package org.zeroturnaround.javarebel.integration;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.confluence.JarClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.gigaspaces.ServiceClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.intellij.IntelliJClassLoaderClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.jboss5.BaseClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jboss5.BaseClassLoaderDomainCBP;
import org.zeroturnaround.javarebel.integration.oc4j.EJBPackageDeploymentCBP;
import org.zeroturnaround.javarebel.integration.oc4j.PolicyClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.reflectionsLib.ClasspathHelperCBP;
import org.zeroturnaround.javarebel.integration.streambase.StreamBaseJarClassLoaderCBP;

import com.talnolio.javarebel.AgentRun;
import com.talnolio.javarebel.ClassLoaderRegistry;

/**
 * Reflections 0.9.5-RC2, jboss-classloader 2.0.6 and the Confluence, IntelliJ, OC4J, GigaSpaces (Rio)
 * and StreamBase loaders (stand-ins in stubs/hosts): each processor patches its host class. The
 * OC4J, GigaSpaces and StreamBase loaders register themselves with the agent when made and ask for
 * reloadable classes first in findClass; the OC4J EJB deployment also registers the package file it
 * is given as an application.
 */
public class HostFamilyIntegrationTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static final String FIND_RELOADABLE = "org.zeroturnaround.javarebel.Integration.findReloadableClass";

  static byte[] patch(ClassBytecodeProcessor p, String name, byte[] bytes) {
    return p.process(HostFamilyIntegrationTest.class.getClassLoader(), name.replace('.', '/'), bytes);
  }

  byte[] patched;

  Class<?> standIn(String host, String name, ClassBytecodeProcessor p) throws Exception {
    File classes = new File(tmp.getRoot(), host);
    String path = name.replace('.', '/');
    AgentRun.compile(new File("stubs/hosts/" + host), classes, null, path + ".java");
    byte[] bytes = Files.readAllBytes(new File(classes, path + ".class").toPath());
    patched = patch(p, name, bytes);
    return HostClasses.defineIn(classes.toURI().toURL(), name, patched);
  }

  @Test
  public void reflectionsClasspathStillListsTheLoaderUrls() throws Exception {
    String name = "org.reflections.util.ClasspathHelper";
    byte[] patched = patch(new ClasspathHelperCBP(), name, HostClasses.bytes(name));
    assertTrue(WebContainerIntegrationTest.calls(patched, "getUrlsForCurrentClasspath").contains("org.zeroturnaround.javarebel.Integration.getRebelURLs"));
    Class<?> type = HostClasses.define(name, patched);
    URL app = tmp.newFolder("app").toURI().toURL();
    Thread thread = Thread.currentThread();
    ClassLoader before = thread.getContextClassLoader();
    thread.setContextClassLoader(new URLClassLoader(new URL[] {app}, null));
    try {
      assertTrue(((Set<?>) type.getMethod("getUrlsForCurrentClasspath").invoke(null)).contains(app));
    } finally {
      thread.setContextClassLoader(before);
    }
  }

  @Test
  public void confluenceJarClassLoaderRegistersItself() throws Exception {
    Class<?> type = standIn("confluence", "com.atlassian.plugin.loaders.classloading.JarClassLoader", new JarClassLoaderCBP());
    ClassLoader loader = (ClassLoader) type.getConstructor(File.class, ClassLoader.class).newInstance(tmp.newFile("plugin.jar"), null);
    assertTrue(ClassLoaderRegistry.isRebelClassLoader(loader));
    assertTrue(WebContainerIntegrationTest.calls(patched, "findClass").contains(FIND_RELOADABLE));
  }

  @Test
  public void intellijUrlClassLoaderRegistersItself() throws Exception {
    Class<?> type = standIn("intellij", "com.intellij.util.lang.UrlClassLoader", new IntelliJClassLoaderClassBytecodeProcessor());
    ClassLoader loader = (ClassLoader) type.getConstructor(URL[].class, ClassLoader.class).newInstance(new URL[0], null);
    assertTrue(ClassLoaderRegistry.isRebelClassLoader(loader));
    assertTrue(WebContainerIntegrationTest.calls(patched, "_findClass").contains(FIND_RELOADABLE));
  }

  @Test
  public void jboss5LoaderAndDomainArePatched() throws Exception {
    String name = "org.jboss.classloader.spi.base.BaseClassLoader";
    byte[] patched = patch(new BaseClassLoaderCBP(), name, HostClasses.bytes(name));
    assertTrue(WebContainerIntegrationTest.calls(patched, "loadClassLocally").contains(FIND_RELOADABLE));
    assertTrue(WebContainerIntegrationTest.calls(patched, "getLocalResource").contains("org.zeroturnaround.javarebel.integration.jboss5.JBoss5ResourceUtil.getLocalResource"));

    String domain = "org.jboss.classloader.spi.base.BaseClassLoaderDomain";
    byte[] patchedDomain = patch(new BaseClassLoaderDomainCBP(), domain, HostClasses.bytes(domain));
    assertTrue(WebContainerIntegrationTest.calls(patchedDomain, "findLoaderInExports").contains("org.jboss.classloader.spi.base.BaseDelegateLoader.getPolicy"));
  }

  void assertLoaderPatched(String host, String name, ClassBytecodeProcessor p) throws Exception {
    Class<?> type = standIn(host, name, p);
    ClassLoader loader = (ClassLoader) type.getConstructor(URL[].class, ClassLoader.class).newInstance(new URL[0], null);
    assertTrue(ClassLoaderRegistry.isRebelClassLoader(loader));
    assertTrue(WebContainerIntegrationTest.calls(patched, "findClass").contains(FIND_RELOADABLE));
  }

  @Test
  public void oc4jLoaderAndEjbDeploymentRegister() throws Exception {
    assertLoaderPatched("oc4j", "oracle.classloader.PolicyClassLoader", new PolicyClassLoaderCBP());
    Class<?> deployment = standIn("oc4j", "com.evermind.server.ejb.EJBPackageDeployment", new EJBPackageDeploymentCBP());
    deployment.getConstructor(String.class, File.class).newInstance("ejbs", tmp.newFolder("ejbs"));
    assertTrue(WebContainerIntegrationTest.calls(patched, "<init>").contains("org.zeroturnaround.javarebel.ApplicationIntegration.registerApplication"));
  }

  @Test
  public void gigaspacesServiceClassLoaderRegisters() throws Exception {
    assertLoaderPatched("gigaspaces", "org.jini.rio.boot.ServiceClassLoader", new ServiceClassLoaderCBP());
  }

  @Test
  public void streamBaseJarClassLoaderRegisters() throws Exception {
    assertLoaderPatched("streambase", "com.streambase.sb.runtime.JarClassLoader", new StreamBaseJarClassLoaderCBP());
  }
}
