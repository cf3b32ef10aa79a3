package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Puts the agent's directories of the context class loader in front of the class path that the
 * web service tools compile against.
 */
public class GlassfishWsOptionsCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      constructors[i].insertAfter(
          "classpath = ResourceUtil.concatClassPath(" +
          "    ResourceUtil.toClassPath(IntegrationFactory.getInstance().getRebelURLs(Thread.currentThread().getContextClassLoader()))," +
          "    classpath);");
    }
  }
}
