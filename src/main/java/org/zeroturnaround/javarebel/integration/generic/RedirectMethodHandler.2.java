package org.zeroturnaround.javarebel.integration.generic;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;

/**
 * A method handler which always redirects calls to the current target.
 * The target can be replaced at any time.
 */
public class RedirectMethodHandler implements MethodHandler {
  /**
   * volatile so that a target set on one thread is seen by calls on other threads.
   */
  private volatile Object target;

  public RedirectMethodHandler(Object target) {
    // Null targets are rejected here and in setTarget.
    if (target == null)
      throw new IllegalArgumentException();
    this.target = target;
  }

  public Object getTarget() {
    return target;
  }

  public void setTarget(Object target) {
    if (target == null)
      throw new IllegalArgumentException();
    this.target = target;
  }


  public Object invoke(Object self, Method m, Method proceed,
                       Object[] args) throws Throwable {
    try {
      // The call always goes to the current target; self and proceed are ignored.
      return m.invoke(target, args);
    } catch (InvocationTargetException ex) {
      // The reflection wrapper is removed so callers get the target's own exception.
      throw ex.getTargetException();
    }
  }
}
