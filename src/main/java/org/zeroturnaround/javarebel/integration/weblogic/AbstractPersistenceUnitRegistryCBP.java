/*
 * Replaces the whole body of a declared assertNoDuplicate method with code that looks up the
 * second argument in the first argument's map-like container. On a hit it only echoes both
 * persistence unit locations. If the method is absent, the class is left unchanged.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Replaces the duplicate persistence unit check so that a duplicate is only
 * reported in the log instead of failing.
 */
public class AbstractPersistenceUnitRegistryCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {

    // The imports let the injected source name LoggerFactory and
    // AbstractPersistenceUnitRegistry$BeanInfo without package prefixes, so they must come before
    // setBody compiles it.
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("weblogic.deployment");

    try {
      CtMethod assertNoDuplicate = cc.getDeclaredMethod("assertNoDuplicate");
      // The original body is discarded, so the method no longer reports a duplicate in any other
      // way.
      assertNoDuplicate.setBody(
        "{" +
        "  AbstractPersistenceUnitRegistry$BeanInfo localBeanInfo = (AbstractPersistenceUnitRegistry$BeanInfo)$1.get($2);" +
        "  if (localBeanInfo != null) {" +
        "    LoggerFactory.getInstance().echoPrefix(\"Ignoring duplicate persistence unit with name \" + $2 + \" in scope \" + this.scopeName + \". First PU location: \" + localBeanInfo.rootUrl + \". Second PU location: \" + $3);" +
        "  }" +
        "}"
      );
    }
    catch (NotFoundException e) {
      // Skip as maybe it does not exists
    }
  }
}
