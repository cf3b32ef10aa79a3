/*
 * Makes getClassLoaderURLs return the URLs that the integration reports for its first argument,
 * followed by the URLs the method originally returned. A class without that method is left
 * unchanged.
 */
package org.zeroturnaround.javarebel.integration.jboss3;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Puts the URLs that JRebel reports for the class loader in front of the result of getClassLoaderURLs().
 */
public class AbstractWebContainerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader cld, CtClass clazz) throws Exception {
    // The imports let the inserted source resolve Integration, URL and ResourceUtil by their short
    // names.
    pool.importPackage("java.net");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");

    try {
      CtMethod m =  clazz.getDeclaredMethod("getClassLoaderURLs");
      // $_ holds the original return value. When getRebelURLs gives null, that value is returned
      // as it is.
      m.insertAfter("{" +
        "  Integration integration = IntegrationFactory.getInstance();" +
        "  URL[] urls = integration.getRebelURLs($1, false);" +
        "  if (urls != null) {" +
        "    $_ = ResourceUtil.concat(urls, $_);" +
        "  }" +
        "}");
    } catch (NotFoundException ex) {}
  }
}
