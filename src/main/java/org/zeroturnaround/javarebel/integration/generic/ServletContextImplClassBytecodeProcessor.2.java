package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;

/**
 * Registers every constructed servlet context with the servlet integration,
 * then applies the base servlet context processing.
 */
public class ServletContextImplClassBytecodeProcessor
  extends org.zeroturnaround.javarebel.integration.generic.BaseServletContextImplClassBytecodeProcessor {

  /**
   * The import lets the inserted source resolve ServletIntegrationFactory and RebelServletContext.
   */
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    classPool.importPackage("org.zeroturnaround.javarebel");

    CtConstructor[] ctConstructors = ctClass.getConstructors();

    for (int i = 0; i < ctConstructors.length; i++) {
      // The cast needs the processed class to be a RebelServletContext at runtime; every
      // constructor registers the finished instance.
      ctConstructors[i].insertAfter(
          "ServletIntegrationFactory.getInstance()" +
          "  .registerServletContext((RebelServletContext) $0);");
    }
    // The base processing runs only after the constructors have been patched.
    super.process(classPool, classLoader, ctClass);
  }
}
