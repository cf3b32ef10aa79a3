package org.zeroturnaround.javarebel.integration.google;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.glassfish.GlassfishDelegatingClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Lets Guice's bridge loader give the agent's own classes from the agent's loader, so generated proxies of reloadable classes can link to them.
 */
public class GuiceBridgeClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    GlassfishDelegatingClassLoaderCBP.delegateAgentClasses(ctClass, "loadClass");
  }
}
