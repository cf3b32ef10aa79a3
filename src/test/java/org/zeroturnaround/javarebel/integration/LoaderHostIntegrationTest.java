package org.zeroturnaround.javarebel.integration;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.gigaspaces.ServiceClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.oc4j.EJBPackageDeploymentCBP;
import org.zeroturnaround.javarebel.integration.oc4j.PolicyClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.streambase.StreamBaseJarClassLoaderCBP;

import com.talnolio.javarebel.AgentRun;
import com.talnolio.javarebel.ClassLoaderRegistry;

/**
 * The OC4J, GigaSpaces (Rio) and StreamBase loaders (stand-ins in stubs/hosts): each patched loader
 * registers itself with the agent when made and asks for reloadable classes first in findClass.
 * The OC4J EJB deployment also registers the package file it is given as an application.
 */
public class LoaderHostIntegrationTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  byte[] patched;

  Class<?> standIn(String host, String name, ClassBytecodeProcessor p) throws Exception {
    File classes = new File(tmp.getRoot(), host);
    String path = name.replace('.', '/');
    AgentRun.compile(new File("stubs/hosts/" + host), classes, null, path + ".java");
    byte[] bytes = Files.readAllBytes(new File(classes, path + ".class").toPath());
    patched = p.process(getClass().getClassLoader(), path, bytes);
    return HostClasses.defineIn(classes.toURI().toURL(), name, patched);
  }

  void assertLoaderPatched(String host, String name, ClassBytecodeProcessor p) throws Exception {
    Class<?> type = standIn(host, name, p);
    ClassLoader loader = (ClassLoader) type.getConstructor(URL[].class, ClassLoader.class).newInstance(new URL[0], null);
    assertTrue(ClassLoaderRegistry.isRebelClassLoader(loader));
    assertTrue(WebContainerIntegrationTest.calls(patched, "findClass").contains(HostFamilyIntegrationTest.FIND_RELOADABLE));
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
