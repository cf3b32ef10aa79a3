package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.talnolio.javarebel.AgentRun.write;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.generic.BaseServletContextImplClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.generic.ServletContextImplClassBytecodeProcessor;

/**
 * A real embedded Tomcat 7 (jars from tomcat.dir, loaded child-first) whose ApplicationContext is
 * patched by ServletContextImplClassBytecodeProcessor and its facade by the base processor, as the
 * agent would patch them when the classes load; a filter of the web application stands in for a
 * container plugin that reports requests.
 */
public class ServletContextTomcatTest {

  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

  private static Class<?> app;
  private static int port;
  private static RebelServletContext appContext;

  /** Loads Tomcat and the app child-first and runs the servlet-context processors over the two context classes. */
  static class PatchingLoader extends URLClassLoader {
    PatchingLoader(URL[] urls) { super(urls, ServletContextTomcatTest.class.getClassLoader()); }

    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      if (!(name.startsWith("org.apache.") || name.startsWith("javax.servlet.") || name.startsWith("javax.annotation.") || name.startsWith("TomcatApp"))) {
        return super.loadClass(name, resolve);
      }
      Class<?> c = findLoadedClass(name);
      if (c != null) return c;
      String path = name.replace('.', '/') + ".class";
      URL url = findResource(path);
      if (url == null) return super.loadClass(name, resolve);
      try (InputStream in = url.openStream()) {
        byte[] bytes = in.readAllBytes();
        ClassBytecodeProcessor p = null;
        if (name.equals("org.apache.catalina.core.ApplicationContext")) p = new ServletContextImplClassBytecodeProcessor();
        if (name.equals("org.apache.catalina.core.ApplicationContextFacade")) p = new BaseServletContextImplClassBytecodeProcessor();
        if (p != null) bytes = p.process(this, name.replace('.', '/'), bytes);
        return defineClass(name, bytes, 0, bytes.length);
      } catch (IOException e) {
        throw new ClassNotFoundException(name, e);
      }
    }
  }

  @BeforeClass
  public static void startTomcat() throws Exception {
    File tomcatDir = new File(System.getProperty("tomcat.dir", "target/tomcat"));
    List<URL> urls = new ArrayList<>();
    // Tomcat 7 first: the test class path also holds an older catalina.
    StringBuilder cp = new StringBuilder();
    for (File jar : tomcatDir.listFiles()) {
      urls.add(jar.toURI().toURL());
      cp.append(jar.getPath()).append(File.pathSeparator);
    }
    cp.append(System.getProperty("java.class.path"));
    File classes = tmp.newFolder("appclasses");
    File src = tmp.newFolder("appsrc");
    try (InputStream in = ServletContextTomcatTest.class.getResourceAsStream("/tomcatapp/TomcatApp.java")) {
      Files.write(new File(src, "TomcatApp.java").toPath(), in.readAllBytes());
    }
    AgentRun.compile(src, classes, cp.toString(), "TomcatApp.java");
    urls.add(classes.toURI().toURL());

    File docBase = tmp.newFolder("docbase");
    write(new File(docBase, "hello.txt"), "v1");

    app = new PatchingLoader(urls.toArray(new URL[0])).loadClass("TomcatApp");
    port = (Integer) app.getMethod("start", String.class, String.class).invoke(null, tmp.newFolder("base").getPath(), docBase.getPath());
    appContext = (RebelServletContext) app.getMethod("applicationContext").invoke(null);
  }

  @AfterClass
  public static void stopTomcat() throws Exception {
    if (app != null) app.getMethod("stop").invoke(null);
  }

  private static String get(String path) throws IOException {
    HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    con.setReadTimeout(20000);
    try (InputStream in = con.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  public void requestListenerCountsRequests() throws Exception {
    final AtomicInteger count = new AtomicInteger();
    RequestListener counter = new RequestListener() {
      public boolean rawRequest(Object req, Object resp) { return false; }
      public void beforeRequest() { count.incrementAndGet(); }
      public void requestFinally() { }
    };
    // Added under the context the container registered; the filter reports the facade it sees.
    RequestIntegrationFactory.getInstance().addRequestListener(appContext, counter);
    try {
      get("/files/hello.txt");
      get("/files/hello.txt");
      assertEquals(2, count.get());
      // A container patch holding the ApplicationContext itself reaches the same listeners.
      RequestIntegrationFactory.getInstance().fireBeforeRequest(appContext);
      assertEquals(3, count.get());
    } finally {
      RequestIntegrationFactory.getInstance().removeRequestListener(appContext, counter);
    }
  }

  @Test
  public void blockedContextHoldsRequestUntilUnblocked() throws Exception {
    RequestBlocker.blockRequests(appContext);
    final String[] result = new String[1];
    Thread t = new Thread() {
      public void run() {
        try { result[0] = get("/files/hello.txt"); } catch (IOException e) { result[0] = e.toString(); }
      }
    };
    t.start();
    t.join(1000);
    assertTrue("request finished while blocked", t.isAlive());
    assertTrue(RequestBlocker.unblockRequests(appContext));
    t.join(20000);
    assertEquals("v1", result[0]);
  }
}
