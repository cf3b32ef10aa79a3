package org.zeroturnaround.javarebel.integration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.javaxel.BeanELResolverBeanPropertiesCBP;

/** el-api 2.2: patched BeanELResolver$BeanProperties rebuilds its properties when the bean class is reloaded. */
public class JavaxElIntegrationTest {

  public static class Bean {
    public String getName() { return "n"; }
  }

  @Test
  public void beanPropertiesRebuiltOnReload() throws Exception {
    String name = "javax.el.BeanELResolver$BeanProperties";
    byte[] patched = new BeanELResolverBeanPropertiesCBP().process(getClass().getClassLoader(), name.replace('.', '/'), HostClasses.bytes(name));
    Class<?> type = HostClasses.defineWithJar(name, patched);
    Constructor<?> c = type.getDeclaredConstructor(Class.class);
    c.setAccessible(true);
    Object properties = c.newInstance(Bean.class);
    Field f = type.getDeclaredField("propertyMap");
    f.setAccessible(true);
    Map map = (Map) f.get(properties);
    map.put("stale", map.get("name"));
    ((ClassEventListener) properties).onClassEvent(ClassEventListener.EVENT_RELOADED, Bean.class);
    assertFalse(map.containsKey("stale"));
    assertTrue(map.containsKey("name"));
  }
}
