/*
 * Patches an EL bean-info manager so its cached data about mBeanClass is dropped when that class
 * is reloaded. Each constructor registers the new instance as a reload listener, and getProperty
 * first asks for a reload check on mBeanClass. The added onClassEvent clears mInitialized and the
 * Introspector cache, so the next lookup rebuilds them.
 */
package org.zeroturnaround.javarebel.integration.elcommons;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BeanInfoManagerElCommonsCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // These imports let the injected source name WeakReference, ReloaderFactory,
    // ClassEventListener and LoggerFactory without qualification.
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.addInterface(cp.get((classEventListenerClass == null ? (classEventListenerClass = loadClass("org.zeroturnaround.javarebel.ClassEventListener")) : classEventListenerClass).getName()));

    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // $0 is the new instance, and the registration holds it only weakly.
      constructors[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
    }

    try {
      // If no getProperty with this exact signature exists, the hook is skipped and the rest of
      // the patch still applies.
      ctClass.getMethod("getProperty", "(Ljava/lang/String;Lorg/apache/commons/el/Logger;)Lorg/apache/commons/el/BeanInfoProperty;")
          .insertBefore("ReloaderFactory.getInstance().checkAndReload(mBeanClass);");
    } catch (NotFoundException e) {
    }
    ctClass.addMethod(CtNewMethod.make("public int priority() {" +
              "  return ClassEventListener.PRIORITY_DEFAULT;" +
              "}", ctClass));
    // Only a reload event for mBeanClass or one of its supertypes gets past the first check.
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

  static Class classEventListenerClass;

}
