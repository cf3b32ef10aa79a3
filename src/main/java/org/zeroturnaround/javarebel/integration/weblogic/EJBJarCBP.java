/*
 * Prepends code to two EJBJar constructors that logs their arguments when logging is enabled and
 * registers a jar location with javarebel. The (String, File) constructor registers its File
 * directly, while the (String, ApplicationContextInternal) one derives the file from the context.
 * Both lookups need exact parameter types, so process throws if either constructor is missing.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Registers Weblogic EjbJar with rebel-integration system.
 */
public class EJBJarCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    // weblogic.ejb.spi.EJBJar

    pool
      .importPackage("java.io");
    
    pool
      .importPackage("org.zeroturnaround.javarebel");
 
    // Registration runs before the constructor body, and any failure is logged and swallowed so
    // construction still proceeds.
    cc.getDeclaredConstructor(
        pool.get(new String[] {
            "java.lang.String",
            "java.io.File",
        })
      ).insertBefore(
          "{" +
          "  try {" +
          "    Logger log = LoggerFactory.getInstance();" +
          "    if (log.isEnabled()) {" +
          "       log.log(\"weblogic.ejb.spi.EJBJar(\" + $1 + \", \" + $2 + \")\");" +
          "    }" +
          "    ApplicationIntegrationFactory.getInstance().registerApplication($2);" +
          "  } catch (Throwable t) {" +
          "    LoggerFactory.getInstance().error(t);" +
          "  }" +
          "}"
      );

    // Without an Ear, the staging path becomes the jar; with one, the first module root for the
    // name in $1 is used, so two roots register only roots[0] and an empty array registers
    // nothing.
    cc.getDeclaredConstructor(
        pool.get(new String[] {
            "java.lang.String",
            "weblogic.application.ApplicationContextInternal",
        })
      ).insertBefore(
          "{" +
          "  try {" +
          "    Logger log = LoggerFactory.getInstance();" +
          "    if (log.isEnabled()) {" +
          "       log.log(\"weblogic.ejb.spi.EJBJar(\" + $1 + \", \" + $2 + \")\");" +
          "    }" +
          "    File jar = null;" +
          "    weblogic.application.io.Ear ear = $2.getEar();" +
          "    if (ear == null) {" +
          "      jar = new File($2.getStagingPath());" +
          "    } else {" +
          "      File[] roots = ear.getModuleRoots($1);" +
          "      if (roots.length > 0) {" +
          "        jar = roots[0];" +
          "      }" +
          "    }" +
          "    if (jar != null) {" +
          "      ApplicationIntegrationFactory.getInstance().registerApplication(jar);" +
          "    }" +
          "  } catch (Throwable t) {" +
          "    LoggerFactory.getInstance().error(t);" +
          "  }" +
          "}"
      );
  }
}
