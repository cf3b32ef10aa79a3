package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes the GlassFish delegating loader hand the agent's own classes to the agent's loader
 * instead of looking for them among its delegates.
 */
public class GlassfishDelegatingClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    delegateAgentClasses(ctClass, "findClass");
  }

  /**
   * Every declared method of that name that takes the class name first and returns a Class
   * answers agent classes (com.talnolio.javarebel, org.zeroturnaround) from the agent's loader.
   */
  public static void delegateAgentClasses(CtClass ctClass, String methodName) throws CannotCompileException, NotFoundException {
    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      CtMethod m = methods[i];
      CtClass[] params = m.getParameterTypes();
      if (!m.getName().equals(methodName) || params.length == 0
          || !"java.lang.String".equals(params[0].getName())
          || !"java.lang.Class".equals(m.getReturnType().getName()))
        continue;
      m.insertBefore(
          "if ($1 != null && ($1.startsWith(\"com.talnolio.javarebel.\") || $1.startsWith(\"org.zeroturnaround.\"))) {" +
          "  return Class.forName($1, false, org.zeroturnaround.javarebel.IntegrationFactory.class.getClassLoader());" +
          "}");
    }
  }
}
