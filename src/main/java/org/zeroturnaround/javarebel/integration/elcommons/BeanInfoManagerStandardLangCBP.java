/*
 * Makes the JSTL expression-language bean-info manager drop its cached metadata about mBeanClass
 * when that class reloads. Constructors register the instance as a weakly held reload listener,
 * and getProperty(String, Logger) triggers a reload check first. The added onClassEvent clears the
 * cached state.
 */
package org.zeroturnaround.javarebel.integration.elcommons;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BeanInfoManagerStandardLangCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");

    // Adds ClassEventListener as an interface; the methods it is paired with are added at the end
    // of process.
    ctClass.addInterface(cp.get((classEventListenerClass == null ? (classEventListenerClass = loadClass("org.zeroturnaround.javarebel.ClassEventListener")) : classEventListenerClass).getName()));

    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      constructors[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
    }

    try {
      ctClass.getMethod("getProperty", "(Ljava/lang/String;Lorg/apache/taglibs/standard/lang/jstl/Logger;)Lorg/apache/taglibs/standard/lang/jstl/BeanInfoProperty;")
          .insertBefore("ReloaderFactory.getInstance().checkAndReload(mBeanClass);");
    } catch (NotFoundException e) {
    }

    ctClass.addMethod(CtNewMethod.make("public int priority() {" +
              "  return ClassEventListener.PRIORITY_DEFAULT;" +
              "}", ctClass));

    // Example: if mBeanClass is a subclass of a reloaded class A, isAssignableFrom is true, so
    // mInitialized becomes false and the cached Introspector data for mBeanClass is flushed. A
    // reload of an unrelated class returns early.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" +
              "  if (eventType != ClassEventListener.EVENT_RELOADED || !clazz.isAssignableFrom(this.mBeanClass)) return; " +
              "  mInitialized = false;" +
              "  java.beans.Introspector.flushFromCaches(mBeanClass);" +
              "  LoggerFactory.getInstance().log(\"Reloading el cache for: \" + clazz);" +
              "}", ctClass));
  }

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
    }
  }

  /**
   * Cache for the listener class, null until process first runs.
   */
  static Class classEventListenerClass;

}
