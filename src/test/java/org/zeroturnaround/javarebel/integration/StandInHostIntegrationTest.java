package org.zeroturnaround.javarebel.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ServerDeployer;
import org.zeroturnaround.javarebel.ServerIntegrationFactory;
import org.zeroturnaround.javarebel.integration.eclipse301.Eclipse301DefaultClassLoaderClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.jboss3.AbstractWebContainerCBP;
import org.zeroturnaround.javarebel.integration.jboss3.AbstractWebDeployerCBP;
import org.zeroturnaround.javarebel.integration.jboss3.UnifiedClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jbossel.ReflectionUtilCBP;
import org.zeroturnaround.javarebel.integration.jbossel.ReflectionUtilMethodCacheCBP;
import org.zeroturnaround.javarebel.integration.resin.ResinCBP;
import org.zeroturnaround.javarebel.integration.resin.WatchdogProcessCBP;
import org.zeroturnaround.javarebel.integration.sap.SapSystemURLStreamHandlerFactoryCBP;
import org.zeroturnaround.javarebel.integration.util.AgentUtil;

import com.talnolio.javarebel.AgentRun;
import com.talnolio.javarebel.ClassLoaderRegistry;
import com.talnolio.javarebel.JbossAopProcessor;
import com.talnolio.javarebel.SDKIntegrationImpl;
import com.talnolio.javarebel.ServerIntegrationImpl;

/**
 * Resin, NetWeaver, JBoss EL, JBoss AOP, Equinox 3.0 and JBoss 3 (stand-ins in stubs/hosts): the
 * forked Resin JVM gets the agent, the Resin server becomes the default server, NetWeaver leaves file
 * and jar URLs to the JDK, the JBoss EL method cache empties on reload, the JBoss AOP transformer also
 * becomes a processor of the agent, the Equinox 3.0 loader is its own resource source, and the JBoss 3
 * loader keeps no negative caches.
 */
public class StandInHostIntegrationTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  byte[] patched;

  Class<?> standIn(String host, String name, ClassBytecodeProcessor p, String... sources) throws Exception {
    File classes = new File(tmp.getRoot(), host);
    if (!classes.isDirectory()) AgentRun.compile(new File("stubs/hosts/" + host), classes, null, sources);
    byte[] bytes = Files.readAllBytes(new File(classes, name.replace('.', '/') + ".class").toPath());
    // The processor sees the stand-in's other classes through the loader, as in the host.
    URL root = classes.toURI().toURL();
    patched = p.process(new URLClassLoader(new URL[] {root}, getClass().getClassLoader()), name.replace('.', '/'), bytes);
    return HostClasses.defineIn(root, name, patched);
  }

  @Test
  public void resinWatchdogForksWithTheAgent() throws Exception {
    Class<?> type = standIn("resin", "com.caucho.boot.WatchdogChildProcess", new WatchdogProcessCBP(), "com/caucho/boot/WatchdogChildProcess.java");
    List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-version"));
    Object started = type.getMethod("startServer", List.class).invoke(type.getConstructor().newInstance(), command);
    assertEquals(Arrays.asList(command.get(0), "-javaagent:" + AgentUtil.getRebelJarPath().getAbsolutePath(), "-version"), started);
  }

  @Test
  public void resinServerBecomesTheDefaultServer() throws Exception {
    Class<?> type = standIn("resin", "com.caucho.server.resin.Resin", new ResinCBP(), "com/caucho/server/resin/Resin.java");
    final List<ServerDeployer> heard = new ArrayList<ServerDeployer>();
    ServerIntegrationImpl.addServerListener(heard::add);
    Object resin = type.getConstructor().newInstance();
    ServerDeployer deployer = (ServerDeployer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {ServerDeployer.class}, (p, m, a) -> null);
    // Only the default server's deployer is announced.
    ServerIntegrationFactory.getInstance().registerServer(resin, deployer);
    assertSame(deployer, heard.get(heard.size() - 1));
  }

  @Test
  public void netweaverLeavesFileAndJarUrlsToTheJdk() throws Exception {
    Class<?> type = standIn("sap", "com.sap.engine.system.SystemURLStreamHandlerFactory", new SapSystemURLStreamHandlerFactoryCBP(), "com/sap/engine/system/SystemURLStreamHandlerFactory.java");
    URLStreamHandlerFactory factory = (URLStreamHandlerFactory) type.getConstructor().newInstance();
    assertNull(factory.createURLStreamHandler("file"));
    assertNull(factory.createURLStreamHandler("jar"));
    assertNotNull(factory.createURLStreamHandler("http"));
  }

  @Test
  public void jbossElMethodCacheEmptiesOnReload() throws Exception {
    String name = "org.jboss.el.util.ReflectionUtil$MethodCache";
    Class<?> type = standIn("jbossel", name, new ReflectionUtilMethodCacheCBP(), "org/jboss/el/util/ReflectionUtil.java");
    Object cache = type.getDeclaredConstructor().newInstance();
    Field methods = type.getDeclaredField("methods");
    methods.setAccessible(true);
    ((Map<Object, Object>) methods.get(cache)).put("k", "v");
    ((ClassEventListener) cache).onClassEvent(ClassEventListener.EVENT_RELOADED, String.class);
    assertTrue(((Map<?, ?>) methods.get(cache)).isEmpty());

    byte[] util = Files.readAllBytes(new File(tmp.getRoot(), "jbossel/org/jboss/el/util/ReflectionUtil.class").toPath());
    byte[] patched = new ReflectionUtilCBP().process(getClass().getClassLoader(), "org/jboss/el/util/ReflectionUtil", util);
    assertTrue(WebContainerIntegrationTest.calls(patched, "findMethod").contains("org.zeroturnaround.javarebel.Reloader.checkAndReload"));
  }

  @Test
  public void jbossAopTransformerBecomesAGlobalProcessor() throws Exception {
    Class<?> agent = standIn("jbossaop", "org.jboss.aop.standalone.Agent", new JbossAopProcessor(), "org/jboss/aop/standalone/Agent.java");
    final List<Object> added = new ArrayList<Object>();
    Instrumentation inst = (Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Instrumentation.class}, (p, m, a) -> added.add(a[0]));
    agent.getMethod("premain", String.class, Instrumentation.class).invoke(null, null, inst);
    assertTrue(added.get(0) instanceof ClassFileTransformer);

    Field list = SDKIntegrationImpl.class.getDeclaredField("cbpList");
    list.setAccessible(true);
    List<?> processors = (List<?>) list.get(null);
    Object adapter = processors.get(processors.size() - 1);
    processors.remove(adapter);
    Field transformer = adapter.getClass().getDeclaredField("transformer");
    transformer.setAccessible(true);
    assertSame(added.get(0), transformer.get(adapter));
  }

  @Test
  public void equinox301LoaderIsItsOwnResourceSource() throws Exception {
    String name = "org.eclipse.osgi.framework.internal.defaultadaptor.DefaultClassLoader";
    Class<?> type = standIn("eclipse301", name, new Eclipse301DefaultClassLoaderClassBytecodeProcessor(),
        name.replace('.', '/') + ".java", "org/eclipse/osgi/framework/adaptor/core/BundleFile.java", "org/eclipse/osgi/framework/adaptor/core/BundleEntry.java");
    assertTrue(WebContainerIntegrationTest.calls(patched, "findClassImpl").contains(HostFamilyIntegrationTest.FIND_RELOADABLE));
    File own = tmp.newFolder("own"), fragment = tmp.newFolder("fragment");
    Files.write(new File(own, "a.txt").toPath(), new byte[0]);
    Files.write(new File(fragment, "a.txt").toPath(), new byte[0]);
    ClassLoader loader = (ClassLoader) type.getConstructor(ClassLoader.class, File[].class).newInstance(null, new File[] {own});
    type.getMethod("attachFragment", File[].class).invoke(loader, (Object) new File[] {fragment});
    assertTrue(ClassLoaderRegistry.isRebelClassLoader(loader));
    Resource[] found = ((ClassResourceSource) loader).getLocalResources("a.txt");
    assertEquals(Arrays.asList(new File(own, "a.txt").toURI().toURL(), new File(fragment, "a.txt").toURI().toURL()),
        Arrays.asList(found[0].toURL(), found[1].toURL()));
    assertNull(((ClassResourceSource) loader).getClassResource("a.Missing"));
  }

  @Test
  public void jboss3LoaderForgetsMissesAndWebClasspathsKeepTheirOrder() throws Exception {
    Class<?> type = standIn("jboss3", "org.jboss.mx.loading.UnifiedClassLoader", new UnifiedClassLoaderCBP(),
        "org/jboss/mx/loading/UnifiedClassLoader.java", "org/jboss/web/AbstractWebDeployer.java");
    File dir = tmp.newFolder("ucl");
    Object loader = type.getConstructor(URL.class, ClassLoader.class).newInstance(dir.toURI().toURL(), getClass().getClassLoader());
    Method resource = type.getMethod("getResourceLocally", String.class), local = type.getMethod("loadClassLocally", String.class);
    assertNull(resource.invoke(loader, "a.txt"));
    try {
      local.invoke(loader, "org.junit.Assert");
      fail();
    } catch (InvocationTargetException expected) {
    }
    // Names missed once are found when they turn up later.
    Files.write(new File(dir, "a.txt").toPath(), new byte[0]);
    new File(dir, "org/junit").mkdirs();
    Files.write(new File(dir, "org/junit/Assert.class").toPath(), HostClasses.bytes("org.junit.Assert"));
    assertNotNull(resource.invoke(loader, "a.txt"));
    assertSame(loader, ((Class<?>) local.invoke(loader, "org.junit.Assert")).getClassLoader());

    Class<?> deployer = standIn("jboss3", "org.jboss.web.AbstractWebDeployer", new AbstractWebDeployerCBP());
    URLClassLoader web = new URLClassLoader(new URL[] {new URL("file:/a/"), new URL("file:/b/"), new URL("file:/c/")}, null);
    Object classpath = deployer.getMethod("getCompileClasspath", ClassLoader.class).invoke(deployer.getConstructor().newInstance(), web);
    assertEquals(Arrays.asList("/a/", "/b/", "/c/"), Arrays.asList((String[]) classpath));

    // JBoss 3.2.3's own AbstractWebContainer.
    String container = "org.jboss.web.AbstractWebContainer";
    byte[] patchedContainer = new AbstractWebContainerCBP().process(getClass().getClassLoader(), container.replace('.', '/'), HostClasses.bytes(container));
    assertTrue(WebContainerIntegrationTest.calls(patchedContainer, "getClassLoaderURLs").contains("org.zeroturnaround.javarebel.Integration.getRebelURLs"));
  }
}
