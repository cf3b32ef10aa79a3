/*
 * Patches the Reflections library's ClasspathHelper so that getUrlsForCurrentClasspath returns a
 * set of the getRebelURLs URLs for the helper's class loader, in place of the set the method first
 * creates.
 */
package org.zeroturnaround.javarebel.integration.reflectionsLib;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ClasspathHelperCBP extends JavassistClassBytecodeProcessor {
  
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("java.util");
    classPool.importPackage("java.net");
    
    try {
      // If the method is not declared, the NotFoundException is logged and the class is left
      // unchanged.
      CtMethod ctmethod = ctClass.getDeclaredMethod("getUrlsForCurrentClasspath");
      ctmethod.instrument(new ExprEditor() {

        public void edit(MethodCall m) {
          // Each newHashSet call in the method is replaced by a new Guava set holding the
          // getRebelURLs URLs. The original call never runs, so its arguments are not used, and a
          // null array gives an empty set.
          if ("newHashSet".equals(m.getMethodName())) {
            try {
              m.replace(
                  "{" +
                  "  Set _urls = com.google.common.collect.Sets.newHashSet(); " +
                  "  URL[] rebelUrls = " +
                  "    IntegrationFactory.getInstance().getRebelURLs(org.reflections.util.ClasspathHelper.class.getClassLoader());" +
                  "  if (rebelUrls != null) {" +
                  "    for (int i = 0; i < rebelUrls.length; i++) {" +
                  "      _urls.add(rebelUrls[i]);" +
                  "    }" +
                  "  }" +
                  "  $_ = _urls;" +
                  "}"
              );
            } catch (CannotCompileException e) {}
          }
        }
      });
    } catch (NotFoundException _e) {
      LoggerFactory.getInstance().error(_e);
    }
  }
}
