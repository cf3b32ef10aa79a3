package org.zeroturnaround.javarebel.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.commonsbeanutils.PropertyUtilsBeanCBP;
import org.zeroturnaround.javarebel.integration.google.GuiceBridgeClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.AbstractClassGeneratorCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.EnhancerCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.FastClassGeneratorCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.FastConstructorCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.FastMethodCBP;
import org.zeroturnaround.javarebel.integration.spring.ShadowingClassLoaderCBP;

/**
 * commons-beanutils 1.8.3, cglib 2.2, Guice 2.0 and Spring 4.3 classes patched as the agent
 * patches them on load: bean caches drop on reload, cglib generators and fast invokers keep
 * working and ask the reloader, delegating loaders give the agent's own classes.
 */
public class FrameworkCacheIntegrationTest {

  public static class Bean {
    public String getName() { return "bean"; }
  }

  /** Loads the host jar holding the named class child first, running the processors by class name. */
  static class PatchingLoader extends URLClassLoader {
    final Map<String, ClassBytecodeProcessor> processors;

    PatchingLoader(String hostClass, Map<String, ClassBytecodeProcessor> processors) {
      super(new URL[] {jarOf(hostClass)}, FrameworkCacheIntegrationTest.class.getClassLoader());
      this.processors = processors;
    }

    static URL jarOf(String className) {
      String url = FrameworkCacheIntegrationTest.class.getClassLoader().getResource(className.replace('.', '/') + ".class").toString();
      try {
        return new URL(url.substring("jar:".length(), url.indexOf("!/")));
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }

    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      synchronized (getClassLoadingLock(name)) {
        Class<?> c = findLoadedClass(name);
        if (c != null) return c;
        URL url = findResource(name.replace('.', '/') + ".class");
        if (url == null) return super.loadClass(name, resolve);
        try (InputStream in = url.openStream()) {
          byte[] bytes = in.readAllBytes();
          ClassBytecodeProcessor p = processors.get(name);
          if (p != null) bytes = p.process(this, name.replace('.', '/'), bytes);
          return defineClass(name, bytes, 0, bytes.length);
        } catch (java.io.IOException e) {
          throw new ClassNotFoundException(name, e);
        }
      }
    }
  }

  static PatchingLoader loader(String hostClass, Object... nameAndProcessor) {
    Map<String, ClassBytecodeProcessor> map = new HashMap<String, ClassBytecodeProcessor>();
    for (int i = 0; i < nameAndProcessor.length; i += 2) map.put((String) nameAndProcessor[i], (ClassBytecodeProcessor) nameAndProcessor[i + 1]);
    return new PatchingLoader(hostClass, map);
  }

  @Test
  public void propertyUtilsDropsDescriptorsOnReload() throws Exception {
    String name = "org.apache.commons.beanutils.PropertyUtilsBean";
    Class<?> type = loader(name, name, new PropertyUtilsBeanCBP()).loadClass(name);
    Object utils = type.getConstructor().newInstance();
    type.getMethod("getPropertyDescriptors", Class.class).invoke(utils, Bean.class);
    Field cache = type.getDeclaredField("descriptorsCache");
    cache.setAccessible(true);
    assertEquals(1, ((Map<?, ?>) cache.get(utils)).size());

    ((ClassEventListener) utils).onClassEvent(ClassEventListener.EVENT_LOADED, Bean.class);
    assertEquals(1, ((Map<?, ?>) cache.get(utils)).size());
    ((ClassEventListener) utils).onClassEvent(ClassEventListener.EVENT_RELOADED, Bean.class);
    assertEquals(0, ((Map<?, ?>) cache.get(utils)).size());
  }

  @Test
  public void cglibGeneratorsAndFastInvokersStillWork() throws Exception {
    String p = "net.sf.cglib.";
    PatchingLoader loader = loader(p + "proxy.Enhancer",
        p + "core.AbstractClassGenerator", new AbstractClassGeneratorCBP(),
        p + "proxy.Enhancer", new EnhancerCBP(),
        p + "reflect.FastClass$Generator", new FastClassGeneratorCBP(),
        p + "reflect.FastMethod", new FastMethodCBP(),
        p + "reflect.FastConstructor", new FastConstructorCBP());
    // Generated classes go to the patching loader, which sees both cglib and the bean.
    Class<?> enhancer = loader.loadClass(p + "proxy.Enhancer");
    Object e = enhancer.getConstructor().newInstance();
    enhancer.getMethod("setSuperclass", Class.class).invoke(e, Bean.class);
    enhancer.getMethod("setCallback", loader.loadClass(p + "proxy.Callback")).invoke(e, loader.loadClass(p + "proxy.NoOp").getField("INSTANCE").get(null));
    enhancer.getMethod("setClassLoader", ClassLoader.class).invoke(e, loader);
    assertEquals("bean", ((Bean) enhancer.getMethod("create").invoke(e)).getName());
    Method isReloadable = enhancer.getDeclaredMethod("__isReloadable");
    isReloadable.setAccessible(true);
    assertFalse((Boolean) isReloadable.invoke(e));

    Class<?> fastClass = loader.loadClass(p + "reflect.FastClass");
    Object fc = fastClass.getMethod("create", ClassLoader.class, Class.class).invoke(null, loader, Bean.class);
    Object fm = fastClass.getMethod("getMethod", String.class, Class[].class).invoke(fc, "getName", new Class[0]);
    assertEquals("bean", fm.getClass().getMethod("invoke", Object.class, Object[].class).invoke(fm, new Bean(), new Object[0]));
    Object ctor = fastClass.getMethod("getConstructor", Class[].class).invoke(fc, (Object) new Class[0]);
    assertTrue(ctor.getClass().getMethod("newInstance").invoke(ctor) instanceof Bean);
    assertTrue(WebContainerIntegrationTest.calls(bytes(loader, p + "reflect.FastMethod", new FastMethodCBP()), "invoke")
        .contains("org.zeroturnaround.javarebel.Reloader.isReloadableClass"));
  }

  static byte[] bytes(ClassLoader loader, String name, ClassBytecodeProcessor p) throws Exception {
    return p.process(loader, name.replace('.', '/'), HostClasses.bytes(name));
  }

  @Test
  public void guiceBridgeLoaderGivesAgentClasses() throws Exception {
    String name = "com.google.inject.internal.BytecodeGen$BridgeClassLoader";
    Class<?> type = loader(name, name, new GuiceBridgeClassLoaderCBP()).loadClass(name);
    ClassLoader bridge = (ClassLoader) bridgeConstructor(type).newInstance(new ClassLoader(null) {});
    assertSame(IntegrationFactory.class, bridge.loadClass(IntegrationFactory.class.getName()));
  }

  @Test
  public void springShadowingLoaderGivesAgentClasses() throws Exception {
    String name = "org.springframework.instrument.classloading.ShadowingClassLoader";
    Class<?> type = loader(name, name, new ShadowingClassLoaderCBP()).loadClass(name);
    ClassLoader shadowing = (ClassLoader) type.getConstructor(ClassLoader.class).newInstance(getClass().getClassLoader());
    assertSame(IntegrationFactory.class, shadowing.loadClass(IntegrationFactory.class.getName()));
  }

  static java.lang.reflect.Constructor<?> bridgeConstructor(Class<?> type) throws Exception {
    java.lang.reflect.Constructor<?> c = type.getDeclaredConstructor(ClassLoader.class);
    c.setAccessible(true);
    return c;
  }
}
