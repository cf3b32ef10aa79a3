package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes the Felix content loader answer the agent's own classes from the agent's loader.
 */
public class FelixContentLoaderImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    GlassfishDelegatingClassLoaderCBP.delegateAgentClasses(ctClass, "getClass");
  }
}
