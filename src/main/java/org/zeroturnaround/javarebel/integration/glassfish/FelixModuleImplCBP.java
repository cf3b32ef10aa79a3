package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes the Felix module answer the agent's own classes from the agent's loader.
 */
public class FelixModuleImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    GlassfishDelegatingClassLoaderCBP.delegateAgentClasses(ctClass, "getClassByDelegation");
  }
}
