package com.talnolio.javarebel;

import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassResourceSource;

/**
 * The class loaders whose classes are made reloadable, each with its RebelLoader.
 */
public class ClassLoaderRegistry {
  private static final Map loaders = Collections.synchronizedMap(new WeakHashMap());
  private static HeartbeatThread heartbeat;

  /**
   * Returns null when the loader was not registered.
   */
  public static RebelLoader getRebelClassLoader(ClassLoader loader) {
    if (loader == null)
      return null;
    return (RebelLoader) loaders.get(loader);
  }

  public static boolean isRebelClassLoader(ClassLoader loader) {
    return getRebelClassLoader(loader) != null;
  }

  public static void registerRebelClassLoader(ClassLoader loader) {
    if (loader instanceof URLClassLoader)
      registerRebelClassLoader(loader, new ClassLoaderResourceSource((URLClassLoader) loader));
  }

  /**
   * A loader registered twice keeps its first runtime.
   */
  public static synchronized void registerRebelClassLoader(ClassLoader loader, ClassResourceSource source) {
    if (loader == null || loaders.containsKey(loader))
      return;
    // The check tick of the proxies starts with the first reloadable loader.
    if (heartbeat == null) {
      heartbeat = new HeartbeatThread();
      heartbeat.start();
    }
    RebelLoader rebelLoader = new DefaultRebelLoader(loader, new RebelContext(loader, source));
    // The proxies reach the runtime through the locator class. It is defined now, since a loader
    // whose findClass does not ask the runtime would not find it; and
    // before the loader is registered, so its definition does not start the plugins first.
    String locator = rebelLoader.getRebelRuntime().getName();
    rebelLoader.defineInternalClass(locator.replace('/', '.'), RebelLocatorGenerator.generateLocatorClass(locator), null);
    loaders.put(loader, rebelLoader);
  }
}
