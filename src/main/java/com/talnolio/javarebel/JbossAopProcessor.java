package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Processor of org/jboss/aop/standalone/Agent (JbossAopTransformer): each transformer that the
 * JBoss AOP agent adds to the Instrumentation is also added to the SDK as a global processor
 * (ClassBytecodeProcessorTransformerAdapter), so the classes the agent defines itself, such as
 * reloaded versions, are woven too.
 */
public class JbossAopProcessor extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("java.lang.instrument.Instrumentation".equals(m.getClassName()) && "addTransformer".equals(m.getMethodName())) {
          m.replace("{ $_ = $proceed($$); org.zeroturnaround.javarebel.IntegrationFactory.getInstance().addIntegrationProcessor("
              + "new com.talnolio.javarebel.java5.ClassBytecodeProcessorTransformerAdapter($1), false); }");
        }
      }
    });
  }
}
