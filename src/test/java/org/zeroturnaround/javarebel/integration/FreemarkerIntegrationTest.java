package org.zeroturnaround.javarebel.integration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.freemarker.BeansWrapperCBP;

/** FreeMarker 2.3.16: a patched BeansWrapper drops its introspection of a reloaded class. */
public class FreemarkerIntegrationTest {

  public static class Bean {
    public String getName() { return "n"; }
  }

  @Test
  public void beansWrapperDropsIntrospectionOfReloadedClass() throws Exception {
    String name = "freemarker.ext.beans.BeansWrapper";
    byte[] patched = new BeansWrapperCBP().process(getClass().getClassLoader(), name.replace('.', '/'), HostClasses.bytes(name));
    Class<?> type = HostClasses.defineWithJar(name, patched);
    Object wrapper = type.getConstructor().newInstance();
    type.getMethod("wrap", Object.class).invoke(wrapper, new Bean());
    Field f = type.getDeclaredField("classCache");
    f.setAccessible(true);
    Map cache = (Map) f.get(wrapper);
    assertTrue(cache.containsKey(Bean.class));
    ((ClassEventListener) wrapper).onClassEvent(ClassEventListener.EVENT_RELOADED, Bean.class);
    assertFalse(cache.containsKey(Bean.class));
  }
}
