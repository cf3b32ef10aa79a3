package org.zeroturnaround.javarebel.integration;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.equinox.BundleLoaderCBP;
import org.zeroturnaround.javarebel.integration.equinox.EquinoxDefaultClassLoaderClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.gae.IsolatedAppClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.glassfish.EJBClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.glassfish.FelixModuleClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.glassfish.FelixModuleImplCBP;
import org.zeroturnaround.javarebel.integration.glassfish.GlassfishWsOptionsCBP;
import org.zeroturnaround.javarebel.integration.glassfish.WsgenToolCBP;
import org.zeroturnaround.javarebel.integration.netbeans.NetbeansJarClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.netbeans.ProxyClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.spring.TomcatInstrumentableClassLoaderCBP;

/**
 * The real host classes of Equinox 3.7.1, Felix 1.8.1, NetBeans, App Engine 1.9.98, JAX-WS tools
 * 2.1.7, Spring's Tomcat loader and GlassFish 5.1.0's application loader: each processor patches
 * its host and the patched method calls what the processor inserts.
 */
public class HostClassPatchTest {

  static void assertPatched(ClassBytecodeProcessor p, String host, String method, String call) throws Exception {
    byte[] patched = p.process(HostClassPatchTest.class.getClassLoader(), host.replace('.', '/'), HostClasses.bytes(host));
    assertTrue(host + "." + method, WebContainerIntegrationTest.calls(patched, method).contains(call));
  }

  static final String FIND_RELOADABLE = "org.zeroturnaround.javarebel.Integration.findReloadableClass";
  static final String FOR_NAME = "java.lang.Class.forName";
  static final String REBEL_URLS = "org.zeroturnaround.javarebel.Integration.getRebelURLs";

  @Test
  public void loadersAskForReloadableClasses() throws Exception {
    assertPatched(new EquinoxDefaultClassLoaderClassBytecodeProcessor(), "org.eclipse.osgi.internal.baseadaptor.DefaultClassLoader", "findClass", FIND_RELOADABLE);
    assertPatched(new FelixModuleClassLoaderCBP(), "org.apache.felix.framework.searchpolicy.ModuleImpl$ModuleClassLoader", "findClass", FIND_RELOADABLE);
    assertPatched(new NetbeansJarClassLoaderCBP(), "org.netbeans.JarClassLoader", "doLoadClass", FIND_RELOADABLE);
    assertPatched(new ProxyClassLoaderCBP(), "org.netbeans.ProxyClassLoader", "findClass", FIND_RELOADABLE);
    assertPatched(new IsolatedAppClassLoaderCBP(), "com.google.appengine.tools.development.IsolatedAppClassLoader", "findClass", FIND_RELOADABLE);
    assertPatched(new TomcatInstrumentableClassLoaderCBP(), "org.springframework.instrument.classloading.tomcat.TomcatInstrumentableClassLoader", "findClass", FIND_RELOADABLE);
    assertPatched(new EJBClassLoaderCBP(), "com.sun.enterprise.loader.ASURLClassLoader", "findClass", FIND_RELOADABLE);
  }

  @Test
  public void delegatingLoadersGiveAgentClasses() throws Exception {
    assertPatched(new BundleLoaderCBP(), "org.eclipse.osgi.internal.loader.BundleLoader", "findClass", FOR_NAME);
    assertPatched(new FelixModuleImplCBP(), "org.apache.felix.framework.searchpolicy.ModuleImpl", "getClassByDelegation", FOR_NAME);
  }

  @Test
  public void wsgenCompilesAgainstTheAgentDirectories() throws Exception {
    assertPatched(new WsgenToolCBP(), "com.sun.tools.ws.wscompile.WsgenTool", "buildModel", REBEL_URLS);
    assertPatched(new GlassfishWsOptionsCBP(), "com.sun.tools.ws.wscompile.Options", "<init>", REBEL_URLS);
  }
}
