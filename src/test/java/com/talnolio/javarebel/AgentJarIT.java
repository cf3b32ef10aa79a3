package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.junit.Test;

/** The packaged agent jar: its manifest and the third-party packages it carries under relocated names. */
public class AgentJarIT {

  static File agentJar() {
    return new File(System.getProperty("agent.jar", "target/javarebel.jar"));
  }

  @Test
  public void agentJarHasManifestAndRelocatedLibraries() throws Exception {
    try (JarFile jar = new JarFile(agentJar())) {
      Attributes main = jar.getManifest().getMainAttributes();
      assertEquals("com.talnolio.javarebel.java5.AgentInstall", main.getValue("Premain-Class"));
      assertEquals("com.talnolio.javarebel.java4.Install", main.getValue("Main-Class"));
      assertEquals(agentJar().getName(), main.getValue("Boot-Class-Path"));
      assertEquals("true", main.getValue("Can-Redefine-Classes"));
      assertNotNull(main.getValue("Specification-Title"));
      assertNotNull(main.getValue("Specification-Version"));
      assertNotNull(jar.getEntry("org/zeroturnaround/bundled/javassist/ClassPool.class"));
      assertNotNull(jar.getEntry("com/talnolio/bundled/org/json/simple/JSONObject.class"));
      assertNotNull(jar.getEntry("com/talnolio/bundled/org/objectweb/asm/ClassReader.class"));
      assertNotNull(jar.getEntry("com/talnolio/bundled/org/apache/commons/httpclient/HttpClient.class"));
      assertNull(jar.getEntry("org/apache/commons/httpclient/HttpClient.class"));
      assertNull(jar.getEntry("org/objectweb/asm/ClassReader.class"));
    }
  }
}
