/*
 * Appends code to the EJBModule constructor with one exact five-argument signature. The code logs
 * the first argument and registers new File($1) as an application location. Every other declared
 * constructor is left unchanged, and its signature is written to the log.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Registers Weblogic EJB module with rebel-integration system.
 */
public class EJBModuleCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    // weblogic.ejb20.deployer.EJBModule

    pool
      .importPackage("java.io");
    
    pool
      .importPackage("org.zeroturnaround.javarebel");

    CtConstructor[] constructors = cc.getDeclaredConstructors();
    String signature;
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      // JVM descriptor for (String, ComponentMBean, String, ApplicationContainer, ApplicationInfo)
      // returning void, compared as text with each constructor's signature.
      signature = "(Ljava/lang/String;Lweblogic/management/configuration/ComponentMBean;Ljava/lang/String;Lweblogic/management/ApplicationContainer;Lweblogic/application/ApplicationInfo;)V";
      if (signature.equals(constructor.getSignature())) {
          // Runs after construction finishes; failures, including new File rejecting a null first
          // argument, are logged rather than thrown.
          constructor.insertAfter(
              "{" +
              "  try {" +
              "    Logger log = LoggerFactory.getInstance();" +
              "    if (log.isEnabled()) {" +
              "       log.log(\"weblogic.ejb20.deployer.EJBModule: \" + $1);" +
              "    }" +
              "    ApplicationIntegrationFactory.getInstance().registerApplication(new File($1));" +
              "  }" +
              "  catch (Throwable t) {" +
              "    LoggerFactory.getInstance().error(t);" +
              "  }" +
              "}"
          );
          // Skips the unknown-signature message below for the matching constructor.
          continue;
      }
      // Written during instrumentation, not at runtime, once for each non-matching constructor.
      LoggerFactory.getInstance().log("Unknwon weblogic.ejb20.deployer.EJBModule constructor signature: " + constructor.getSignature());
    }
  }
}
