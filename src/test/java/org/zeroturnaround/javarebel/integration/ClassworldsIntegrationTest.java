package org.zeroturnaround.javarebel.integration;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.net.URL;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.classworlds.ClassRealmCBP;

/** plexus-classworlds 2.5.2: a patched ClassRealm is a class resource source over its own URLs only. */
public class ClassworldsIntegrationTest {

  @Test
  public void classRealmServesItsOwnClassResources() throws Exception {
    String name = "org.codehaus.plexus.classworlds.realm.ClassRealm";
    byte[] patched = new ClassRealmCBP().process(getClass().getClassLoader(), name.replace('.', '/'), HostClasses.bytes(name));
    Class<?> type = HostClasses.defineWithJar(name, patched);
    Class<?> world = type.getClassLoader().loadClass("org.codehaus.plexus.classworlds.ClassWorld");
    URL junitJar = org.junit.Test.class.getProtectionDomain().getCodeSource().getLocation();
    ClassLoader realm = (ClassLoader) type.getConstructor(world, String.class, ClassLoader.class)
        .newInstance(world.getConstructor().newInstance(), "test", null);
    type.getMethod("addURL", URL.class).invoke(realm, junitJar);
    ClassResourceSource source = (ClassResourceSource) realm;
    assertNotNull(source.getClassResource("org.junit.Test"));
    assertNull(source.getClassResource("java.lang.String"));
  }
}
