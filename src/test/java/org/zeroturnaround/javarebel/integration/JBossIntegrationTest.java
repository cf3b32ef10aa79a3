package org.zeroturnaround.javarebel.integration;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.zeroturnaround.javarebel.integration.jboss4.DelegatingClassLoaderCBP;

/**
 * jboss-common-core 2.2.17: a patched non-standard DelegatingClassLoader sends the agent's
 * generated names ("$$") through the normal parent-first lookup instead of its own delegation.
 */
public class JBossIntegrationTest {

  static class RecordingParent extends ClassLoader {
    final List<String> direct = new ArrayList<String>();
    RecordingParent() { super(JBossIntegrationTest.class.getClassLoader()); }
    public Class<?> loadClass(String name) throws ClassNotFoundException {
      direct.add(name);
      return super.loadClass(name);
    }
  }

  @Test
  public void generatedNamesSkipDelegation() throws Exception {
    String name = "org.jboss.util.loading.DelegatingClassLoader";
    byte[] patched = new DelegatingClassLoaderCBP().process(getClass().getClassLoader(), name.replace('.', '/'), HostClasses.bytes(name));
    Class<?> type = HostClasses.defineWithJar(name, patched);
    RecordingParent parent = new RecordingParent();
    ClassLoader loader = (ClassLoader) type.getConstructor(ClassLoader.class).newInstance(parent);
    loader.loadClass("java.lang.String");
    try {
      loader.loadClass("x.Generated$$1");
    } catch (ClassNotFoundException expected) {
    }
    assertEquals("[java.lang.String]", parent.direct.toString());
  }
}
