package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.IntegrationFactory;

/** The SDK's processor registry: per-name processors run on that class only; the grey list holds. */
public class SdkRegistryTest {

  public static class Original {}
  public static class Replacement {}

  static byte[] bytes(Class<?> c) throws Exception {
    try (java.io.InputStream in = c.getResourceAsStream(c.getName().substring(c.getName().lastIndexOf('.') + 1) + ".class")) {
      return in.readAllBytes();
    }
  }

  static String nameOf(byte[] bytes) throws Exception {
    return new org.zeroturnaround.bundled.javassist.ClassPool(false).makeClass(new java.io.ByteArrayInputStream(bytes)).getName();
  }

  /** Hands back another class's bytes, so the test sees whether it ran. */
  static class Marker implements ClassBytecodeProcessor {
    public byte[] process(ClassLoader cl, String name, byte[] bytes) {
      try {
        return bytes(Replacement.class);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  @Test
  public void processorRunsForItsClassOnly() throws Exception {
    IntegrationFactory.getInstance().addIntegrationProcessor("demo.Registered", new Marker());
    ClassLoader cl = getClass().getClassLoader();
    byte[] original = bytes(Original.class);
    assertEquals(Replacement.class.getName(), nameOf(SDKIntegrationImpl.runBytecodeProcessors(cl, "demo/Registered", original, false)));
    assertEquals(Original.class.getName(), nameOf(SDKIntegrationImpl.runBytecodeProcessors(cl, "demo/Other", original, false)));
  }

  @Test
  public void greyListedClassRefusedForUnsignedCaller() {
    try {
      IntegrationFactory.getInstance().addIntegrationProcessor("org.jboss.ejb.SessionContainer", new Marker());
      fail();
    } catch (SecurityException e) {
      assertEquals("Only signed plugins can change 'org.jboss.ejb.SessionContainer'.", e.getMessage());
    }
  }
}
