package org.zeroturnaround.javarebel.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtBehavior;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.jetty.EclipseJettyWebappClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.tomcat.ProxyDirContextCBP;
import org.zeroturnaround.javarebel.integration.tomcat.WebappClassLoaderClassBytecodeProcessor;

import com.talnolio.javarebel.ClassLoaderRegistry;

/**
 * Tomcat 6.0.53 and Jetty 7.6: the patched web application loaders register with the SDK (Tomcat's
 * when it starts) and ask it for reloadable classes and replaced resources first; the patched
 * resource context reads changed files again.
 */
public class WebContainerIntegrationTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static byte[] patch(org.zeroturnaround.javarebel.ClassBytecodeProcessor p, String name) throws Exception {
    return p.process(WebContainerIntegrationTest.class.getClassLoader(), name.replace('.', '/'), HostClasses.bytes(name));
  }

  /** A directory holding the class rebeltest.Sample. */
  File sampleClasses() throws Exception {
    File dir = tmp.newFolder("classes");
    File file = new File(dir, "rebeltest/Sample.class");
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), new ClassPool(true).makeClass("rebeltest.Sample").toBytecode());
    return dir;
  }

  @Test
  public void jettyLoaderRegistersAndAsksTheSdkFirst() throws Exception {
    String name = "org.eclipse.jetty.webapp.WebAppClassLoader";
    byte[] patched = patch(new EclipseJettyWebappClassLoaderCBP(), name);
    Class<?> type = HostClasses.defineWithJar(name, patched);
    Class<?> contextType = type.getClassLoader().loadClass(name + "$Context");
    Object context = Proxy.newProxyInstance(type.getClassLoader(), new Class[] {contextType}, (proxy, m, args) -> {
      if (m.getName().equals("newResource")) return org.eclipse.jetty.util.resource.Resource.newResource((String) args[0]);
      return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
    });
    ClassLoader loader = (ClassLoader) type.getConstructor(ClassLoader.class, contextType).newInstance(getClass().getClassLoader(), context);
    assertTrue(ClassLoaderRegistry.isRebelClassLoader(loader));

    type.getMethod("addClassPath", String.class).invoke(loader, sampleClasses().getPath());
    assertEquals(loader, loader.loadClass("rebeltest.Sample").getClassLoader());
    assertTrue(calls(patched, "findClass").contains("org.zeroturnaround.javarebel.Integration.findReloadableClass"));
    assertTrue(calls(patched, "findResource").contains("org.zeroturnaround.javarebel.Integration.isResourceReplaced"));
  }

  @Test
  public void tomcatLoaderRegistersWhenStarted() throws Exception {
    String name = "org.apache.catalina.loader.WebappClassLoader";
    byte[] patched = patch(new WebappClassLoaderClassBytecodeProcessor(), name);
    Class<?> type = HostClasses.defineWithJar(name, patched);
    ClassLoader loader = (ClassLoader) type.getConstructor(ClassLoader.class).newInstance(getClass().getClassLoader());
    assertFalse(ClassLoaderRegistry.isRebelClassLoader(loader));
    type.getMethod("start").invoke(loader);
    assertTrue(ClassLoaderRegistry.isRebelClassLoader(loader));
    assertTrue(calls(patched, "findClass").contains("org.zeroturnaround.javarebel.Integration.findReloadableClass"));
  }

  @Test
  public void tomcatResourceContextReadsChangedFiles() throws Exception {
    String name = "org.apache.naming.resources.ProxyDirContext";
    Class<?> type = HostClasses.defineWithJar(name, patch(new ProxyDirContextCBP(), name));
    ClassLoader host = type.getClassLoader();
    File docBase = tmp.newFolder("web");
    File page = new File(docBase, "page.txt");
    Files.write(page.toPath(), "one".getBytes(StandardCharsets.UTF_8));
    Object files = host.loadClass("org.apache.naming.resources.FileDirContext").getConstructor().newInstance();
    files.getClass().getMethod("setDocBase", String.class).invoke(files, docBase.getPath());
    Object dir = type.getConstructor(Hashtable.class, host.loadClass("javax.naming.directory.DirContext")).newInstance(new Hashtable(), files);
    Method lookup = type.getMethod("lookup", String.class);
    assertEquals("one", read(lookup.invoke(dir, "/page.txt")));
    Files.write(page.toPath(), "two".getBytes(StandardCharsets.UTF_8));
    assertEquals("two", read(lookup.invoke(dir, "/page.txt")));
  }

  /** The methods (owner.name) that the named methods ("<init>" for constructors) of the class call. */
  static List<String> calls(byte[] bytecode, String methodName) throws Exception {
    final List<String> result = new ArrayList<String>();
    CtClass ctClass = new ClassPool(true).makeClass(new ByteArrayInputStream(bytecode));
    for (CtBehavior m : ctClass.getDeclaredBehaviors()) {
      if (!m.getMethodInfo().getName().equals(methodName)) continue;
      m.instrument(new ExprEditor() {
        public void edit(MethodCall call) {
          result.add(call.getClassName() + "." + call.getMethodName());
        }
      });
    }
    return result;
  }

  static String read(Object resource) throws Exception {
    try (InputStream in = (InputStream) resource.getClass().getMethod("streamContent").invoke(resource)) {
      assertNotNull(in);
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
