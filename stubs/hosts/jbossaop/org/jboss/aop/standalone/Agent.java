/*
 * Stand-in for JBoss AOP's org.jboss.aop.standalone.Agent, which no registry serves. Only what
 * JbossAopProcessor patches: the premain that adds the AOP transformer to the Instrumentation.
 * No aspects are bound here, so the transformer leaves every class as it is.
 */
package org.jboss.aop.standalone;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

public class Agent {

  public static void premain(String args, Instrumentation inst) {
    inst.addTransformer(new ClassFileTransformer() {
      public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        return null;
      }
    });
  }
}
