/*
 * Rewrites a class loader class so that JRebel takes part in its lookups. Each constructor
 * registers the new loader together with a FindResourceClassResourceSource. findClass first
 * returns an already loaded class, then JRebel's reloadable class, and only after that runs its
 * original body. findResource and findResources return JRebel's result when the resource is
 * replaced. process imports both packages first because the injected source uses short names from
 * them.
 */
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * The <code>ClassBytecodeProcessor</code> that modifies the
 * <code>findClass</code> and <code>findResource</code> methods, so
 * modified classes and resources are used.
 */
public class FindClassClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    patchConstructors(ctClass);
    patchFindClass(ctClass);
    patchFindResource(cp, ctClass);
    patchFindResources(cp, ctClass);
  }
  
  /**
   * insertAfter places the registration at the end of each constructor, so $0 is fully initialised
   * by the time it is registered.
   */
  private void patchConstructors(CtClass ctClass) throws CannotCompileException {
    CtConstructor constructors[] = ctClass.getConstructors();
    for(int i = 0; i < constructors.length; i++) {
      constructors[i].insertAfter(
          "IntegrationFactory.getInstance()" +
          "  .registerClassLoader($0, new FindResourceClassResourceSource($0));");
    }
  }
  
  private void patchFindClass(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // An inherited findClass gets an override that calls super, so the hook lands in this class.
    // A missing method throws NotFoundException, unlike the resource patches.
    CtMethod findClass;
    try {
      findClass = ctClass.getDeclaredMethod("findClass", new CtClass[] {ctClass.getClassPool().get("java.lang.String")});
    } catch (NotFoundException e) {
      findClass = CtNewMethod.delegator(ctClass.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;"), ctClass);
      ctClass.addMethod(findClass);
    }
    // Both lookups run under the loader's own monitor. A null from both falls through to the
    // original findClass body. For example, a name that this loader has already loaded returns at
    // once, without JRebel being asked.
    findClass.insertBefore("{ synchronized ($0) {" +
        "    Class result =" +
        "      findLoadedClass($1);" +
        "    if (result != null)" +
        "      return result;" +
        "    result = " +
        "      IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
        "    if (result != null)" +
        "      return result;"+
        "}}");
  }

  /**
   * Holds the String class, filled on first use by either resource patch. Only its name is used,
   * to fetch the matching CtClass from the pool.
   */
  static Class stringClass;

  private void patchFindResource(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    try {
      CtMethod method = ctClass.getDeclaredMethod("findResource",
          cp.get(new String[] {(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).getName()}));
      // When the resource is not replaced, the original findResource body runs unchanged.
      method.insertBefore(
          "Integration integration = IntegrationFactory.getInstance();" +
          "if (integration.isResourceReplaced($0, $1)) {" +
          "    return integration.findResource($0, $1);" +
          "}");
    } catch (NotFoundException e) {
      // the class does not declare the method, nothing to patch
    }
  }

  private void patchFindResources(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    try {
      CtMethod method = ctClass.getDeclaredMethod("findResources",
          cp.get(new String[] {(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).getName()}));
      // This is the same rule as for findResource, but JRebel's findResources result is returned
      // instead.
      method.insertBefore(
          "Integration integration = IntegrationFactory.getInstance();" +
          "if (integration.isResourceReplaced($0, $1)) {" +
          "  return integration.findResources($0, $1);" +
          "}");
    } catch (NotFoundException e) {
      // the class does not declare the method, nothing to patch
    }
  }
  
  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError with the cause attached,
   * so the call can sit inside an expression.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (java.lang.ClassNotFoundException ex) {
        throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
    }
  }
}
