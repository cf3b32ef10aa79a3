package org.zeroturnaround.javarebel.integration;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.integration.clojure.ClojureDynamicClassLoaderCBP;

import com.talnolio.javarebel.AgentRun;
import com.talnolio.javarebel.ClassRegistry2;
import com.talnolio.javarebel.RebelContext;

/**
 * Clojure 1.12: a patched DynamicClassLoader registers itself with the agent and defines the
 * classes Clojure generates through the agent's runtime for that loader.
 */
public class ClojureIntegrationTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void dynamicClassLoaderDefinesReloadableClass() throws Exception {
    File src = tmp.newFolder("src", "gen");
    Files.write(new File(src, "Fn1.java").toPath(), "package gen; public class Fn1 {}".getBytes());
    File out = tmp.newFolder("out");
    AgentRun.compile(src.getParentFile(), out, null, "gen/Fn1.java");
    byte[] generated = Files.readAllBytes(new File(out, "gen/Fn1.class").toPath());

    String name = "clojure.lang.DynamicClassLoader";
    byte[] patched = new ClojureDynamicClassLoaderCBP().process(getClass().getClassLoader(), name.replace('.', '/'), HostClasses.bytes(name));
    Class<?> type = HostClasses.defineWithJar(name, patched);
    ClassLoader loader = (ClassLoader) type.getConstructor().newInstance();
    Class<?> fn = (Class<?>) type.getMethod("defineClass", String.class, byte[].class, Object.class).invoke(loader, "gen.Fn1", generated, null);
    assertSame(loader, fn.getClassLoader());
    RebelContext runtime = ClassRegistry2.getRuntime(loader);
    assertNotNull(runtime);
    assertNotNull(runtime.getResource("gen.Fn1"));
  }
}
