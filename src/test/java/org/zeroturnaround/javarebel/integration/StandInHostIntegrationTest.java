package org.zeroturnaround.javarebel.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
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
import org.zeroturnaround.javarebel.ServerDeployer;
import org.zeroturnaround.javarebel.ServerIntegrationFactory;
import org.zeroturnaround.javarebel.integration.jbossel.ReflectionUtilCBP;
import org.zeroturnaround.javarebel.integration.jbossel.ReflectionUtilMethodCacheCBP;
import org.zeroturnaround.javarebel.integration.resin.ResinCBP;
import org.zeroturnaround.javarebel.integration.resin.WatchdogProcessCBP;
import org.zeroturnaround.javarebel.integration.sap.SapSystemURLStreamHandlerFactoryCBP;
import org.zeroturnaround.javarebel.integration.util.AgentUtil;

import com.talnolio.javarebel.AgentRun;
import com.talnolio.javarebel.JbossAopProcessor;
import com.talnolio.javarebel.SDKIntegrationImpl;
import com.talnolio.javarebel.ServerIntegrationImpl;

/**
 * Resin, NetWeaver, JBoss EL and JBoss AOP (stand-ins in stubs/hosts): the forked Resin JVM gets
 * the agent, the Resin server becomes the default server, NetWeaver leaves file and jar URLs to the
 * JDK, the JBoss EL method cache empties on reload, and the JBoss AOP transformer also becomes a
 * processor of the agent.
 */
public class StandInHostIntegrationTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  Class<?> standIn(String host, String name, ClassBytecodeProcessor p, String... sources) throws Exception {
    File classes = new File(tmp.getRoot(), host);
    if (!classes.isDirectory()) AgentRun.compile(new File("stubs/hosts/" + host), classes, null, sources);
    byte[] bytes = Files.readAllBytes(new File(classes, name.replace('.', '/') + ".class").toPath());
    return HostClasses.defineIn(classes.toURI().toURL(), name, p.process(getClass().getClassLoader(), name.replace('.', '/'), bytes));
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
}
