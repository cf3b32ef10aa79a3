package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Before wsgen builds its model, the agent's directories of the context class loader go in front
 * of its class path, so it sees the current versions of reloaded classes.
 */
public class WsgenToolCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      if (!"buildModel".equals(methods[i].getName())) continue;
      methods[i].insertBefore(
          "options.classpath = ResourceUtil.concatClassPath(" +
          "    ResourceUtil.toClassPath(IntegrationFactory.getInstance().getRebelURLs(Thread.currentThread().getContextClassLoader()))," +
          "    options.classpath);");
    }
  }
}
