package org.zeroturnaround.javarebel.integration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.elcommons.BeanInfoManagerElCommonsCBP;

/** commons-el 1.0: a patched BeanInfoManager forgets the bean's properties when the bean class is reloaded. */
public class ElIntegrationTest {

  public static class Bean {
    public String getName() { return "n"; }
  }

  @Test
  public void beanInfoManagerResetsOnReload() throws Exception {
    String name = "org.apache.commons.el.BeanInfoManager";
    byte[] patched = new BeanInfoManagerElCommonsCBP().process(getClass().getClassLoader(), name.replace('.', '/'), HostClasses.bytes(name));
    Class<?> type = HostClasses.defineWithJar(name, patched);
    Object manager = type.getMethod("getBeanInfoManager", Class.class).invoke(null, Bean.class);
    Class<?> logger = type.getClassLoader().loadClass("org.apache.commons.el.Logger");
    type.getMethod("getProperty", String.class, logger).invoke(manager, "name", logger.getConstructor(java.io.PrintStream.class).newInstance(System.err));
    Field initialized = type.getDeclaredField("mInitialized");
    initialized.setAccessible(true);
    assertTrue(initialized.getBoolean(manager));
    ((ClassEventListener) manager).onClassEvent(ClassEventListener.EVENT_RELOADED, Bean.class);
    assertFalse(initialized.getBoolean(manager));
  }
}
