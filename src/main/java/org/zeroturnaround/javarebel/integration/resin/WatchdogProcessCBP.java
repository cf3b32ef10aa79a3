package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavaForkUtil;

/**
 * Passes the agent on to the JVMs that the Resin watchdog forks: before each
 * ProcessBuilder.start() the command goes through JavaForkUtil.
 */
public class WatchdogProcessCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("java.lang.ProcessBuilder".equals(m.getClassName()) && "start".equals(m.getMethodName())) {
          m.replace(JavaForkUtil.class.getName() + ".processArguments($0.command());" +
              "$_ = $proceed();");
        }
      }
    });
  }
}
