package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes a container's servlet context class a RebelServletContext and sends its four resource
 * methods to the ServletIntegration when the path is replaced; other paths keep the container's
 * own answer.
 */
public class BaseServletContextImplClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    ctClass.addInterface(cp.get("org.zeroturnaround.javarebel.RebelServletContext"));
    route(ctClass, "getResource", "java.lang.String");
    route(ctClass, "getResourceAsStream", "java.lang.String");
    route(ctClass, "getResourcePaths", "java.lang.String");
    route(ctClass, "getRealPath", "java.lang.String");
  }

  /**
   * A class without the method (one that inherits it) is left as it is.
   */
  private static void route(CtClass ctClass, String name, String paramType) throws Exception {
    CtMethod m;
    try {
      m = ctClass.getDeclaredMethod(name, new CtClass[] { ctClass.getClassPool().get(paramType) });
    }
    catch (NotFoundException e) {
      return;
    }
    m.insertBefore(
        "{" +
        "  ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
        "  if (integration.isResourceReplaced((RebelServletContext) $0, $1)) {" +
        "    return integration." + name + "((RebelServletContext) $0, $1);" +
        "  }" +
        "}");
  }

}
