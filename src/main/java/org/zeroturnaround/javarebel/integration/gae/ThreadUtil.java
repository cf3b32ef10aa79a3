/*
 * Looks up `Thread.getStackTrace()` once, reflectively, and invokes it for the current or a given
 * thread.
 */
package org.zeroturnaround.javarebel.integration.gae;

import java.lang.reflect.Method;

import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Calls Thread.getStackTrace() reflectively; the stack trace is null when the
 * method could not be looked up.
 */
public class ThreadUtil {
  
  private static final Method GET_STACK_TRACE_METHOD;
  
  static {
    Method method = null;
    try {
      method = Thread.class.getDeclaredMethod("getStackTrace");
    } catch (Throwable t) {
      LoggerFactory.getInstance().error(t);
    }
    // Assigned once so the field can be final; it stays null when the lookup failed.
    GET_STACK_TRACE_METHOD = method;
  }
  
  public static StackTraceElement[] getStackTrace() throws Exception {
    return ThreadUtil.getStackTrace(Thread.currentThread());
  }

  /**
   * Returns null rather than throwing when the method is missing; failures from `invoke()`
   * propagate to the caller.
   */
  public static StackTraceElement[] getStackTrace(Thread thread) throws Exception {
    if (GET_STACK_TRACE_METHOD == null)
      return null;
    return (StackTraceElement[]) GET_STACK_TRACE_METHOD.invoke(thread);
  }
}
