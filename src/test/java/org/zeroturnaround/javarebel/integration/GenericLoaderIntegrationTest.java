package org.zeroturnaround.javarebel.integration;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

/**
 * Tomcat 6 StandardClassLoader only inherits findClass from URLClassLoader: the processor must
 * still put its hook into the loader itself (an override that asks for a reloadable class first).
 */
public class GenericLoaderIntegrationTest {

  @Test
  public void inheritedFindClassGetsHookInHost() throws Exception {
    String name = "org.apache.catalina.loader.StandardClassLoader";
    byte[] bytes = HostClasses.bytes(name);
    byte[] patched = new FindClassClassBytecodeProcessor().process(getClass().getClassLoader(), name.replace('.', '/'), bytes);
    Method findClass = HostClasses.define(name, patched).getDeclaredMethod("findClass", String.class);
    assertEquals(HostClasses.define(name, patched).getName(), findClass.getDeclaringClass().getName());
  }
}
