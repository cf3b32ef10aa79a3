package org.zeroturnaround.javarebel.integration.tomcat;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Runs after FindClassClassBytecodeProcessor on Tomcat's StandardClassLoader, which inherits
 * findResource(s) from URLClassLoader: adds overrides that give replaced resources first.
 */
public class StandardClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    overrideFindResources(ctClass);
  }

  /**
   * A findResource or findResources the class declares itself is left as it is.
   */
  public static void overrideFindResources(CtClass ctClass) throws CannotCompileException {
    try {
      ctClass.getDeclaredMethod("findResource", new CtClass[] {ctClass.getClassPool().get("java.lang.String")});
    } catch (NotFoundException e) {
      ctClass.addMethod(CtNewMethod.make(
          "public java.net.URL findResource(String name) {" +
          "  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
          "  if (integration.isResourceReplaced($0, name))" +
          "    return integration.findResource($0, name);" +
          "  return super.findResource(name);" +
          "}", ctClass));
    }
    try {
      ctClass.getDeclaredMethod("findResources", new CtClass[] {ctClass.getClassPool().get("java.lang.String")});
    } catch (NotFoundException e) {
      ctClass.addMethod(CtNewMethod.make(
          "public java.util.Enumeration findResources(String name) throws java.io.IOException {" +
          "  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
          "  if (integration.isResourceReplaced($0, name))" +
          "    return integration.findResources($0, name);" +
          "  return super.findResources(name);" +
          "}", ctClass));
    }
  }
}
