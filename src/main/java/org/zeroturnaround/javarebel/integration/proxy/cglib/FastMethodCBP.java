package org.zeroturnaround.javarebel.integration.proxy.cglib;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * A FastMethod of a reloadable class is invoked through reflection, since the index into the
 * generated FastClass no longer fits once the class is reloaded.
 */
public class FastMethodCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod invoke = ctClass.getDeclaredMethod("invoke", cp.get(new String[] {"java.lang.Object", "java.lang.Object[]"}));
    invoke.insertBefore(
        "if (org.zeroturnaround.javarebel.ReloaderFactory.getInstance().isReloadableClass(member.getDeclaringClass())) {" +
        "  java.lang.reflect.Method m = (java.lang.reflect.Method) member;" +
        "  m.setAccessible(true);" +
        "  return m.invoke($1, $2);" +
        "}");
  }
}
