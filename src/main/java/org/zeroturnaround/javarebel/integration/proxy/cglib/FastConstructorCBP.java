package org.zeroturnaround.javarebel.integration.proxy.cglib;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * A FastConstructor of a reloadable class creates the instance through reflection, since the
 * index into the generated FastClass no longer fits once the class is reloaded.
 */
public class FastConstructorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      if (!"newInstance".equals(methods[i].getName())) continue;
      // newInstance() and newInstance(Object[]) each call the FastClass by index.
      methods[i].insertBefore(
          "if (org.zeroturnaround.javarebel.ReloaderFactory.getInstance().isReloadableClass(member.getDeclaringClass())) {" +
          "  java.lang.reflect.Constructor c = (java.lang.reflect.Constructor) member;" +
          "  c.setAccessible(true);" +
          "  return c.newInstance(" + (methods[i].getParameterTypes().length == 0 ? "new Object[0]" : "$1") + ");" +
          "}");
    }
  }
}
