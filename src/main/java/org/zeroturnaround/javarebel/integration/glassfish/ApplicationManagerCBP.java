package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.CtBehavior;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Registers the applications a deployer handles: every declared constructor or method that takes
 * a java.io.File registers the first such argument with the ApplicationIntegration before it runs.
 */
public class ApplicationManagerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    CtBehavior[] behaviors = ctClass.getDeclaredBehaviors();
    for (int i = 0; i < behaviors.length; i++) {
      CtClass[] params = behaviors[i].getParameterTypes();
      for (int j = 0; j < params.length; j++) {
        if (!"java.io.File".equals(params[j].getName())) continue;
        // Errors are logged, so the deployment itself goes on.
        behaviors[i].insertBefore(
            "if ($" + (j + 1) + " != null) {" +
            "  try {" +
            "    ApplicationIntegrationFactory.getInstance().registerApplication($" + (j + 1) + ");" +
            "  } catch (Throwable t) {" +
            "    LoggerFactory.getInstance().error(t);" +
            "  }" +
            "}");
        break;
      }
    }
  }
}
