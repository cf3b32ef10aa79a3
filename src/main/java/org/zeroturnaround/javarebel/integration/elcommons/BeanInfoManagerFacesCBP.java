/*
 * Applies the same reload patch to the Faces EL bean-info manager, whose getProperty takes only
 * the property name. Instances register themselves as reload listeners on construction, and
 * getProperty checks mBeanClass for reloads before running. The added onClassEvent resets
 * mInitialized and flushes the Introspector cache for mBeanClass.
 */
package org.zeroturnaround.javarebel.integration.elcommons;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BeanInfoManagerFacesCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");

    // classEventListenerClass is filled by loadClass on the first call and reused by later ones.
    ctClass.addInterface(cp.get((classEventListenerClass == null ? (classEventListenerClass = loadClass("org.zeroturnaround.javarebel.ClassEventListener")) : classEventListenerClass).getName()));

    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // The hook is added to every constructor, so no instance is missed; $0 is the instance being
      // built, wrapped in a WeakReference.
      constructors[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
    }

    try {
      // A missing getProperty(String) leaves out only the reload hook, because NotFoundException
      // is ignored.
      ctClass.getMethod("getProperty", "(Ljava/lang/String;)Lcom/sun/faces/el/impl/BeanInfoProperty;").insertBefore("ReloaderFactory.getInstance().checkAndReload(mBeanClass);");
    } catch (NotFoundException e) {
    }

    ctClass.addMethod(CtNewMethod.make("public int priority() {" +
              "  return ClassEventListener.PRIORITY_DEFAULT;" +
              "}", ctClass));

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
      // A missing class becomes a NoClassDefFoundError that keeps the original exception as its
      // cause.
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
    }
  }

  static Class classEventListenerClass;

}
