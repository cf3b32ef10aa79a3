/*
 * A Javassist proxy handler that forwards each proxied call through reflection to a target that
 * can be replaced. Existing proxies therefore follow whatever target was last set.
 */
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
   * volatile so that a target set in one thread is seen by calls made in other threads.
   */
  private volatile Object target;

  public RedirectMethodHandler(Object target) {
    if (target == null) {
      throw new IllegalArgumentException();
    }

    this.target = target;
  }

  public Object getTarget() {
    return target;
  }

  public void setTarget(Object target) {
    if (target == null) {
      throw new IllegalArgumentException();
    }

    this.target = target;
  }

  public Object invoke(Object self,
                       Method method,
                       Method proceed,
                       final Object[] args) throws Throwable {
    try {
      return method.invoke(target, args);
    } catch (InvocationTargetException e) {
      // Unwraps the reflection wrapper so that callers see the exception the target itself threw.
      throw e.getTargetException();
    }
  }
}
