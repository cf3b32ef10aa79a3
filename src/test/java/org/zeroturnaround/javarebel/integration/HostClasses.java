package org.zeroturnaround.javarebel.integration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Reads a host class file from the test class path and defines a patched copy of it in a loader
 * of its own (the host's other classes still come from the test class path).
 */
final class HostClasses {

  static byte[] bytes(String className) throws IOException {
    try (InputStream in = HostClasses.class.getClassLoader().getResourceAsStream(className.replace('.', '/') + ".class")) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      in.transferTo(out);
      return out.toByteArray();
    }
  }

  static Class<?> define(final String className, final byte[] bytecode) throws ClassNotFoundException {
    ClassLoader loader = new ClassLoader(HostClasses.class.getClassLoader()) {
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.equals(className)) return super.loadClass(name, resolve);
        synchronized (this) {
          Class<?> c = findLoadedClass(name);
          return c != null ? c : defineClass(name, bytecode, 0, bytecode.length);
        }
      }
    };
    return Class.forName(className, false, loader);
  }

  /**
   * Defines the patched class in a loader that also loads the rest of the host's jar itself
   * (child first), so package-private access within the host stays legal.
   */
  static Class<?> defineWithJar(final String className, final byte[] bytecode) throws Exception {
    String path = className.replace('.', '/') + ".class";
    String url = HostClasses.class.getClassLoader().getResource(path).toString();
    return defineIn(new URL(url.substring("jar:".length(), url.indexOf("!/"))), className, bytecode);
  }

  /** As defineWithJar, with the host's classes under the given jar or directory URL. */
  static Class<?> defineIn(URL root, final String className, final byte[] bytecode) throws Exception {
    ClassLoader loader = new URLClassLoader(new URL[] {root}, HostClasses.class.getClassLoader()) {
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
          Class<?> c = findLoadedClass(name);
          if (c != null) return c;
          if (name.equals(className)) return defineClass(name, bytecode, 0, bytecode.length);
          try {
            return findClass(name);
          } catch (ClassNotFoundException e) {
            return super.loadClass(name, resolve);
          }
        }
      }
    };
    return Class.forName(className, true, loader);
  }

  /** An instance made without running a constructor. */
  static Object allocate(Class<?> type) throws Exception {
    Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
    f.setAccessible(true);
    Object unsafe = f.get(null);
    return unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type);
  }
}
