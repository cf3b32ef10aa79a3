package com.talnolio.javarebel;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

/**
 * Defines the generated classes of a registered loader into that loader.
 */
class DefaultRebelLoader implements RebelLoader {
  private static Method defineClass;
  private static Method findLoadedClass;

  private final WeakReference loaderRef;
  private final RebelContext runtime;

  DefaultRebelLoader(ClassLoader loader, RebelContext runtime) {
    this.loaderRef = new WeakReference(loader);
    this.runtime = runtime;
  }

  public RebelContext getRebelRuntime() {
    return runtime;
  }

  public Class findLoaded(String name) {
    try {
      if (findLoadedClass == null) {
        Method m = ClassLoader.class.getDeclaredMethod("findLoadedClass", new Class[] { String.class });
        m.setAccessible(true);
        findLoadedClass = m;
      }
      return (Class) findLoadedClass.invoke(loaderRef.get(), new Object[] { name });
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public Class defineRebelClass(String name, byte[] bytes, ProtectionDomain domain) {
    try {
      if (defineClass == null) {
        Method m = ClassLoader.class.getDeclaredMethod("defineClass",
          new Class[] { String.class, byte[].class, int.class, int.class, ProtectionDomain.class });
        m.setAccessible(true);
        defineClass = m;
      }
      ClassLoader loader = (ClassLoader) loaderRef.get();
      synchronized (loader) {
        Class c = findLoaded(name);
        if (c != null)
          return c;
        return (Class) defineClass.invoke(loader, new Object[] { name, bytes, new Integer(0), new Integer(bytes.length), domain });
      }
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  private static RuntimeException rethrow(Throwable t) {
    if (t instanceof InvocationTargetException)
      t = ((InvocationTargetException) t).getTargetException();
    if (t instanceof Error)
      throw (Error) t;
    if (t instanceof RuntimeException)
      return (RuntimeException) t;
    return new RuntimeException(t);
  }

  public Class defineInternalClass(String name, byte[] bytes, ProtectionDomain domain) {
    return defineRebelClass(name, bytes, domain);
  }
}
