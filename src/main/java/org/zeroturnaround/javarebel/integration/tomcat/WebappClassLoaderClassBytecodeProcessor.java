package org.zeroturnaround.javarebel.integration.tomcat;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Registers the web application class loader when it starts and makes its findClass and
 * findResource(s) ask for reloadable classes and replaced resources first. Tomcat refuses
 * resource lookups before start(), so the loader is not registered in its constructor.
 */
public class WebappClassLoaderClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");

    declared(ctClass, "start", "()V").insertAfter(
        "IntegrationFactory.getInstance().registerClassLoader($0, new FindResourceClassResourceSource($0));");

    declared(ctClass, "findClass", "(Ljava/lang/String;)Ljava/lang/Class;").insertBefore("{ synchronized ($0) {" +
        "    Class result = findLoadedClass($1);" +
        "    if (result != null)" +
        "      return result;" +
        "    result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
        "    if (result != null)" +
        "      return result;" +
        "}}");

    try {
      ctClass.getDeclaredMethod("findResource", new CtClass[] {cp.get("java.lang.String")}).insertBefore(
          "Integration integration = IntegrationFactory.getInstance();" +
          "if (integration.isResourceReplaced($0, $1)) {" +
          "  return integration.findResource($0, $1);" +
          "}");
    } catch (NotFoundException e) {
      // inherited: StandardClassLoaderCBP.overrideFindResources adds it below
    }
    try {
      ctClass.getDeclaredMethod("findResources", new CtClass[] {cp.get("java.lang.String")}).insertBefore(
          "Integration integration = IntegrationFactory.getInstance();" +
          "if (integration.isResourceReplaced($0, $1)) {" +
          "  return integration.findResources($0, $1);" +
          "}");
    } catch (NotFoundException e) {
      // inherited: StandardClassLoaderCBP.overrideFindResources adds it below
    }
    StandardClassLoaderCBP.overrideFindResources(ctClass);
  }

  /**
   * The method the class declares, or an override that calls the inherited one (as in Tomcat 7+,
   * where these methods are declared by WebappClassLoaderBase).
   */
  private static CtMethod declared(CtClass ctClass, String name, String descriptor) throws Exception {
    CtMethod m = ctClass.getMethod(name, descriptor);
    if (m.getDeclaringClass() == ctClass) return m;
    m = CtNewMethod.delegator(m, ctClass);
    ctClass.addMethod(m);
    return m;
  }
}
