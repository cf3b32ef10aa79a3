/*
 * During class initialization, loads the native file-watch library through a private class loader
 * from a jar nested inside the agent jar, then caches its addWatch and removeWatch methods. Calls
 * go through reflection, and each FileListener is turned into a proxy for the library's listener
 * type. Initialization failures are logged rather than thrown, and in that case initialized stays
 * false.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

/**
  * A wrapper for JNotify.
  */
public class JNotifyBridge {
  /**
   * This field and loader are read by ListenerProxyHandler.createProxy, so that proxies implement
   * the listener interface of this same loader.
   */
  static Class listenerClass;

  static ClassLoader loader;

  private static Method addWatchMethod;

  private static Method removeWatchMethod;

  /**
   * This becomes true only if initJNotify completed without throwing.
   */
  private static boolean initialized = false;

  static {
    // Any Throwable is caught here, so this class always finishes initializing, even when the
    // library could not be set up.
    try {
      initJNotify();

      initialized = true;
    } catch (Throwable e) {
      RebelLog.log("Failed to initialize JNotify");
      RebelLog.error(e);
    }
  }

  public static boolean isInitialized() {
    return initialized;
  }

  private static void initJNotify() throws Exception {
    File jarLocation = AgentLocation.getAgentJar();
    // This builds a jar: URL that points at the library jar stored inside the agent jar.
    URL cp = new URL("jar:" + jarLocation.toURI().toURL() + "!/" + "jnotify" + "/" + "jnotify-0.93.jar");

    loader = new JNotifyClassLoader(cp);

    Class jnotify = Class.forName("net.contentobjects.jnotify.JNotify", true, loader);
    listenerClass = Class.forName("net.contentobjects.jnotify.JNotifyListener", true, loader);
    // The lookup needs the exact parameter types String, int, boolean and the listener interface;
    // any other signature fails with NoSuchMethodException.
    addWatchMethod = jnotify.getDeclaredMethod("addWatch", new Class[]{String.class, Integer.TYPE, Boolean.TYPE, listenerClass});
    addWatchMethod.setAccessible(true);
    removeWatchMethod = jnotify.getDeclaredMethod("removeWatch", new Class[]{Integer.TYPE});
    removeWatchMethod.setAccessible(true);
  }

  /**
    * @see net.contentobjects.jnotify.JNotify#addWatch(String, int, boolean, net.contentobjects.jnotify.JNotifyListener).
    */
  public static int addWatch(String directoryPath, int mask, boolean watchSubtree, FileListener listener) {
    try {
      Integer ret = (Integer) invokeNative(addWatchMethod, null, new Object[]{directoryPath, new Integer(mask), Boolean.valueOf(watchSubtree), ListenerProxyHandler.createProxy(listener)});
      // A null result means invokeNative hit a reflection failure other than an IOException. It is
      // reported as -1, the same as an IOException.
      if (ret == null) {
        return -1;
      }
      return ret.intValue();
    } catch (IOException e) {
      RebelLog.log("Failed to add watch for '" + directoryPath + "'");
      RebelLog.error(e);
      return -1;
    }
  }

  /**
    * @see net.contentobjects.jnotify.JNotify#removeWatch(int).
    */
  public static boolean removeWatch(int watchID) {
    try {
      Boolean ret = (Boolean) invokeNative(removeWatchMethod, null, new Object[]{new Integer(watchID)});
      // A null result, like an IOException, is reported as false.
      if (ret == null) {
        return false;
      }
      return ret.booleanValue();
    } catch (IOException e) {
      RebelLog.log("Failed to remove watch " + watchID);
      RebelLog.error(e);
      return false;
    }
  }

  /**
   * An IOException thrown by the target is unwrapped and rethrown. Every other failure is logged
   * and ends in a null return.
   */
  private static Object invokeNative(Method method, Object target, Object[] args) throws IOException {
    try {
      return method.invoke(target, args);
    } catch (IllegalArgumentException e) {
      RebelLog.error(e);
    } catch (IllegalAccessException e) {
      RebelLog.error(e);
    } catch (InvocationTargetException e) {
      Throwable actual = e.getCause();
      if (actual instanceof IOException) {
        throw (IOException) actual;
      } else {
        RebelLog.error(e);
      }
    }

    return null;
  }

}
