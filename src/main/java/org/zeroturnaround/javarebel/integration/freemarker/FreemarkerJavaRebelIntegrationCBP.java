/*
 * Empties the body of `registerWrapper()` in the processed class, so any call to it does nothing
 * while its signature stays in place.
 */
package org.zeroturnaround.javarebel.integration.freemarker;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Disables <code>registerWrapper()</code> of the Freemarker JavaRebel integration.
 */
public class FreemarkerJavaRebelIntegrationCBP extends JavassistClassBytecodeProcessor {
  
  /**
   * {@inheritDoc}
   * 
   * @see org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor#process(org.zeroturnaround.bundled.javassist.ClassPool, java.lang.ClassLoader, org.zeroturnaround.bundled.javassist.CtClass)
   */
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    // remove the body of registerWrapper()
    CtMethod method = ctClass.getDeclaredMethod("registerWrapper");
    // The new body is an empty block; callers still link against the method but nothing runs.
    method.setBody("{}");
  }
}
