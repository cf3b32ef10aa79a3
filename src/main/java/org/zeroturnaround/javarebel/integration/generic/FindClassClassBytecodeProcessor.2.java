package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Adds rebel ClassResourceSource and intercepts findClass/findResource/findResources methods.
 */
public class FindClassClassBytecodeProcessor
  extends JavassistClassBytecodeProcessor
{

  /**
   * These imports let the inserted source use short names such as IntegrationFactory and
   * Integration.
   */
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("org.zeroturnaround.javarebel.integration.generic");

    patchConstructors(ctClass);
    patchFindClass(ctClass);
    patchFindResource(classPool, ctClass);
    patchFindResources(classPool, ctClass);
  }

  private void patchConstructors(CtClass ctClass) throws CannotCompileException {
    CtConstructor[] ctConstructors = ctClass.getConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      // insertAfter places the call at the end of every constructor, so the loader registers
      // itself once construction has finished.
      ctConstructors[i].insertAfter(
          "IntegrationFactory.getInstance()" +
          "  .registerClassLoader($0, new FindResourceClassResourceSource($0));");
    }
  }

  private void patchFindClass(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Runs under the loader's lock: a class it has already loaded is returned first, then a
    // reloadable one; only when both are null does the original findClass body run. A missing
    // findClass throws NotFoundException out of process.
    ctClass.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;").insertBefore(
        "{ synchronized ($0) {" +
        "    Class result =" +
        "      findLoadedClass($1);" +
        "    if (result != null)" +
        "      return result;" +
        "    result = " +
        "      IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
        "    if (result != null)" +
        "      return result;" +
        "}}");
  }

  private void patchFindResource(ClassPool classPool, CtClass ctClass) throws CannotCompileException {
    try {
      // getDeclaredMethod sees only methods this class declares; if there is none, the class is
      // left unchanged.
      ctClass.getDeclaredMethod("findResource",
          classPool.get(new String[]{String.class.getName()})
      ).insertBefore(
          "Integration integration = IntegrationFactory.getInstance();" +
          "if (integration.isResourceReplaced($0, $1)) {" +
          "    return integration.findResource($0, $1);" +
          "}");
    } catch (NotFoundException e) {
      // class does not declare findResource(String)
    }
  }

  private void patchFindResources(ClassPool classPool, CtClass ctClass) throws CannotCompileException {
    try {
      // Same rule as findResource: the original body runs only for resources that are not
      // replaced.
      ctClass.getDeclaredMethod("findResources",
          classPool.get(new String[]{String.class.getName()})
      ).insertBefore(
          "Integration integration = IntegrationFactory.getInstance();" +
          "if (integration.isResourceReplaced($0, $1)) {" +
          "  return integration.findResources($0, $1);" +
          "}");
    } catch (NotFoundException e) {
      // class does not declare findResources(String)
    }
  }

}
