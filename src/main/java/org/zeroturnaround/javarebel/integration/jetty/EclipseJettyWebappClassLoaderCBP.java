package org.zeroturnaround.javarebel.integration.jetty;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.tomcat.StandardClassLoaderCBP;

/**
 * Registers Jetty's web application class loader and makes its findClass and findResource(s)
 * ask for reloadable classes and replaced resources first. Jetty inherits findResource(s) from
 * URLClassLoader, so overrides are added.
 */
public class EclipseJettyWebappClassLoaderCBP extends FindClassClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    super.process(cp, cl, ctClass);
    StandardClassLoaderCBP.overrideFindResources(ctClass);
  }
}
