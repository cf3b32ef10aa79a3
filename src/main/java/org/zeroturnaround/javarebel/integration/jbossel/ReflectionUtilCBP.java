package org.zeroturnaround.javarebel.integration.jbossel;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Each static lookup of JBoss EL's ReflectionUtil that takes a class first asks for a reload
 * check of that class, so its method caches are dropped before they are read.
 */
public class ReflectionUtilCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      CtClass[] params = methods[i].getParameterTypes();
      if (!Modifier.isStatic(methods[i].getModifiers()) || params.length == 0
          || !"java.lang.Class".equals(params[0].getName()))
        continue;
      methods[i].insertBefore("if ($1 != null) org.zeroturnaround.javarebel.ReloaderFactory.getInstance().checkAndReload($1);");
    }
  }
}
