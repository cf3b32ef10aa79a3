package org.zeroturnaround.javarebel.integration.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.zeroturnaround.bundled.javassist.util.proxy.ProxyFactory;
import org.zeroturnaround.bundled.javassist.util.proxy.ProxyObject;

/** The SDK's method handlers for javassist proxies. */
public class MethodHandlersTest {

  static Callable<String> proxy(Object handler) throws Exception {
    ProxyFactory factory = new ProxyFactory();
    factory.setInterfaces(new Class[] {Callable.class});
    Object proxy = factory.createClass().getConstructor().newInstance();
    ((ProxyObject) proxy).setHandler((org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler) handler);
    return (Callable<String>) proxy;
  }

  @Test
  public void redirectGoesToCurrentTargetAndRethrowsItsException() throws Exception {
    RedirectMethodHandler handler = new RedirectMethodHandler((Callable<String>) () -> "first");
    Callable<String> p = proxy(handler);
    assertEquals("first", p.call());
    handler.setTarget((Callable<String>) () -> { throw new IllegalStateException("second"); });
    try {
      p.call();
      fail();
    } catch (IllegalStateException e) {
      assertEquals("second", e.getMessage());
    }
  }

  @Test
  public void reloadingHandlerMakesNewTargetAfterUpdate() throws Exception {
    final boolean[] updated = {false};
    final int[] made = {0};
    Factory factory = new Factory() {
      public Object create() {
        final int n = ++made[0];
        return (Callable<String>) () -> "target " + n;
      }
    };
    UpdateChecker checker = new UpdateChecker() {
      public boolean updated() { return updated[0]; }
    };
    Callable<String> p = proxy(new ReloadingMethodHandler(factory.create(), factory, checker));
    assertEquals("target 1", p.call());
    updated[0] = true;
    assertEquals("target 2", p.call());
  }
}
