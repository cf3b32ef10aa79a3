package org.zeroturnaround.javarebel.integration.jbossel;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes each JBoss EL method cache a ClassEventListener, registered weakly, that empties its
 * maps when a class is reloaded.
 */
public class ReflectionUtilMethodCacheCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.addInterface(cp.get("org.zeroturnaround.javarebel.ClassEventListener"));

    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      constructors[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
    }

    CtClass map = cp.get("java.util.Map");
    StringBuffer clear = new StringBuffer();
    CtField[] fields = ctClass.getDeclaredFields();
    for (int i = 0; i < fields.length; i++) {
      if (!Modifier.isStatic(fields[i].getModifiers()) && fields[i].getType().subtypeOf(map))
        clear.append("if (" + fields[i].getName() + " != null) " + fields[i].getName() + ".clear();");
    }
    ctClass.addMethod(CtNewMethod.make("public int priority() {" +
        "  return ClassEventListener.PRIORITY_DEFAULT;" +
        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" +
        "  if (eventType != ClassEventListener.EVENT_RELOADED) return;" +
        clear +
        "}", ctClass));
  }
}
