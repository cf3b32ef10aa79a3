package org.zeroturnaround.javarebel.integration;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.proxy.javassist.ProxyFactoryCBP;

/**
 * The agent's own javassist 3.33 (relocated): proxy classes made by its ProxyFactory go through
 * __define (defineReloadableClass) before the original toClass.
 */
public class JavassistProxyIntegrationTest {

  @Test
  public void bundledProxyFactoryDefinesThroughIntegration() throws Exception {
    String name = "org.zeroturnaround.bundled.javassist.util.proxy.ProxyFactory";
    byte[] patched = new ProxyFactoryCBP().process(getClass().getClassLoader(), name.replace('.', '/'), HostClasses.bytes(name));
    ClassPool pool = new ClassPool(true);
    CtClass c = pool.makeClass(new java.io.ByteArrayInputStream(patched));
    final boolean[] defineCalled = new boolean[1];
    c.getDeclaredMethod("createClass3").instrument(new ExprEditor() {
      public void edit(MethodCall m) {
        if ("__define".equals(m.getMethodName())) defineCalled[0] = true;
      }
    });
    assertTrue(defineCalled[0]);
    assertTrue(c.getDeclaredMethod("onClassEvent") != null);
  }
}
