package org.zeroturnaround.javarebel.integration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;
import org.zeroturnaround.javarebel.integration.equinox.FrameworkCBP;

/** Equinox 3.7.1: the patched Framework delegates the agent's packages to the boot loader. */
public class EquinoxIntegrationTest {

  @Test
  public void frameworkDelegatesAgentPackagesToBoot() throws Exception {
    String name = "org.eclipse.osgi.framework.internal.core.Framework";
    byte[] patched = new FrameworkCBP().process(getClass().getClassLoader(), name.replace('.', '/'), HostClasses.bytes(name));
    Class<?> framework = HostClasses.define(name, patched);
    Method m = framework.getDeclaredMethod("isBootDelegationPackage", String.class);
    m.setAccessible(true);
    Object fw = HostClasses.allocate(framework);
    assertTrue((Boolean) m.invoke(fw, "org.zeroturnaround.javarebel"));
    assertTrue((Boolean) m.invoke(fw, "com.talnolio.javarebel.gen"));
  }
}
