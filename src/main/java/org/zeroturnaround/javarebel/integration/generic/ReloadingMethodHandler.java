package org.zeroturnaround.javarebel.integration.generic;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * A method handler for using with factories. Recreates the target through the factory
 * whenever the update checker reports a change, so it
 * can replace the target on-the-fly.
 */
public class ReloadingMethodHandler implements MethodHandler {
  private final Factory factory;
  private final UpdateChecker checker;
  private Object target;

  public ReloadingMethodHandler(Object target, Factory factory, UpdateChecker checker) {
    this.factory = factory;
    this.checker = checker;
    this.target = target;
  }

  public Object invoke(Object self, Method m, Method proceed,
                       Object[] args) throws Throwable {
    try {
      return m.invoke(getTarget(m), args);
    } catch (InvocationTargetException ex) {
      throw ex.getTargetException();
    }
  }

  /**
   * synchronized, so the update check and the replacement happen together under one lock per
   * handler.
   */
  public synchronized Object getTarget(Method m) throws Throwable {
    // finalize and methods declared by Object never trigger a check or re-creation.
    if (!"finalize".equals(m.getName()) && !Object.class.equals(m.getDeclaringClass()) && checker.updated()) {
      try {
        this.target = factory.create();
      }
      catch (Throwable e) {
        LoggerFactory.getInstance().error(e);
      }
    }
    return this.target;
  }
}
