package org.zeroturnaround.javarebel.integration;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.integration.weblogic.ChangeAwareClassLoaderCBP;

import com.talnolio.javarebel.AgentRun;

/**
 * WebLogic (stand-in in stubs/hosts/weblogic): a patched ChangeAwareClassLoader reports itself up
 * to date after its files change, so WebLogic does not throw it away; the agent reloads instead.
 */
public class WebLogicIntegrationTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void changeAwareClassLoaderStaysUpToDate() throws Exception {
    File classes = tmp.newFolder("host");
    AgentRun.compile(new File("stubs/hosts/weblogic"), classes, null, "weblogic/utils/classloaders/ChangeAwareClassLoader.java");
    String name = "weblogic.utils.classloaders.ChangeAwareClassLoader";
    byte[] bytes = Files.readAllBytes(new File(classes, name.replace('.', '/') + ".class").toPath());
    byte[] patched = new ChangeAwareClassLoaderCBP().process(getClass().getClassLoader(), name.replace('.', '/'), bytes);
    Class<?> type = HostClasses.defineIn(classes.toURI().toURL(), name, patched);
    File app = tmp.newFolder("app");
    ClassLoader loader = (ClassLoader) type.getConstructor(URL[].class, ClassLoader.class, boolean.class)
        .newInstance(new URL[] {app.toURI().toURL()}, null, false);
    app.setLastModified(System.currentTimeMillis() + 60000);
    assertTrue((Boolean) type.getMethod("upToDate").invoke(loader));
  }
}
