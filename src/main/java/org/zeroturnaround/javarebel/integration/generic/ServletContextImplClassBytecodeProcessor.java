/*
 * Makes each constructor of a servlet context class end by casting the new instance to
 * RebelServletContext and registering it with ServletIntegrationFactory. The base processor's
 * changes are applied after that.
 */
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;

/**
 * <p> Adds registration of a new servlet context.</p>
 */
public class ServletContextImplClassBytecodeProcessor extends BaseServletContextImplClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // This import lets the injected constructor code name ServletIntegrationFactory and
    // RebelServletContext without a package.
    cp.importPackage("org.zeroturnaround.javarebel");
    CtConstructor[] constructors = ctClass.getConstructors();
    for(int i = 0; i < constructors.length; i++) {
      constructors[i].insertAfter("ServletIntegrationFactory.getInstance()  .registerServletContext((RebelServletContext) $0);");
    }
    super.process(cp, cl, ctClass);
  }

}
