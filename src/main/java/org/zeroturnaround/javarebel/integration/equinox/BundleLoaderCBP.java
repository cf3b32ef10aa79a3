package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.glassfish.GlassfishDelegatingClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes the Equinox bundle loader answer the agent's own classes from the agent's loader.
 */
public class BundleLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    GlassfishDelegatingClassLoaderCBP.delegateAgentClasses(ctClass, "findClass");
  }
}
