package org.zeroturnaround.javarebel.integration;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.weblogic.ChangeAwareClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.weblogic.GenericClassLoaderCBP;

import com.talnolio.javarebel.AgentRun;
import com.talnolio.javarebel.ClassLoaderRegistry;

/**
 * WebLogic (stand-ins in stubs/hosts/weblogic): a patched ChangeAwareClassLoader reports itself up
 * to date after its files change, so WebLogic does not throw it away; the agent reloads instead.
 * A patched GenericClassLoader registers itself and asks for reloadable classes first.
 */
public class WebLogicIntegrationTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  byte[] patched;

  Class<?> standIn(File classes, String name, ClassBytecodeProcessor p) throws Exception {
    byte[] bytes = Files.readAllBytes(new File(classes, name.replace('.', '/') + ".class").toPath());
    patched = p.process(getClass().getClassLoader(), name.replace('.', '/'), bytes);
    return HostClasses.defineIn(classes.toURI().toURL(), name, patched);
  }

  @Test
  public void loadersStayUpToDateAndRegister() throws Exception {
    File classes = tmp.newFolder("host");
    AgentRun.compile(new File("stubs/hosts/weblogic"), classes, null, "weblogic/utils/classloaders/ChangeAwareClassLoader.java",
        "weblogic/utils/classloaders/GenericClassLoader.java");
    Class<?> type = standIn(classes, "weblogic.utils.classloaders.ChangeAwareClassLoader", new ChangeAwareClassLoaderCBP());
    File app = tmp.newFolder("app");
    ClassLoader loader = (ClassLoader) type.getConstructor(URL[].class, ClassLoader.class, boolean.class)
        .newInstance(new URL[] {app.toURI().toURL()}, null, false);
    app.setLastModified(System.currentTimeMillis() + 60000);
    assertTrue((Boolean) type.getMethod("upToDate").invoke(loader));

    Class<?> generic = standIn(classes, "weblogic.utils.classloaders.GenericClassLoader", new GenericClassLoaderCBP());
    assertTrue(ClassLoaderRegistry.isRebelClassLoader((ClassLoader) generic.getConstructor(URL[].class, ClassLoader.class).newInstance(new URL[0], null)));
    assertTrue(WebContainerIntegrationTest.calls(patched, "findClass").contains(HostFamilyIntegrationTest.FIND_RELOADABLE));
  }
}
