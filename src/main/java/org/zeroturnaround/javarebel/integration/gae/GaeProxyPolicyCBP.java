/*
 * Adds a per-instance thread-local marker and a volatile flag to the policy class. The original
 * `implies()` is copied to `_implies()`, and `implies()` is rewritten to call it. While the first
 * call on a thread is running, nested calls on that thread return true instead of re-entering. If
 * the class declares no `implies()`, only the two fields are added.
 */
package org.zeroturnaround.javarebel.integration.gae;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Guards the policy's <code>implies()</code> against recursive calls while
 * its first call is still running.
 */
public class GaeProxyPolicyCBP extends JavassistClassBytecodeProcessor {
  
  private static final String FIELD_INITING = "_initializing";
  private static final String FIELD_INITED = "_initialized";

  /**
   * {@inheritDoc}
   * 
   * @see org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor#process(org.zeroturnaround.bundled.javassist.ClassPool, java.lang.ClassLoader, org.zeroturnaround.bundled.javassist.CtClass)
   */
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    // Per thread, so a first call in progress on one thread does not affect other threads.
    CtField field = CtField.make("private final java.lang.ThreadLocal " + FIELD_INITING + " = new java.lang.ThreadLocal();", ctClass);
    ctClass.addField(field);
    // Volatile so the end of the first call is seen by all threads.
    field = CtField.make("private volatile boolean " + FIELD_INITED + " = false;", ctClass);
    ctClass.addField(field);
    
    // pack the method with recursion protection
    CtMethod method = null;
    try {
      method = ctClass.getDeclaredMethod("implies");
    } catch (NotFoundException e) {
      return;
    }
    
    // Keeps the original body under a new name. It must be added before `setBody()` below, whose
    // source calls `_implies`.
    CtMethod newMethod = CtNewMethod.copy(method, "_implies", ctClass, null);
    ctClass.addMethod(newMethod);

    StringBuffer body = new StringBuffer();
    // Trace: the first call on thread T finds the marker null and the flag false, so it sets the
    // marker. A nested call on T from inside `_implies` then sees the marker and returns true.
    // When the call ends, `finally` sets the flag and clears the marker, so later calls run
    // `_implies` with the marker unset and without recursion guarding. `$$` forwards all
    // arguments.
    body.append("{" +
        "  if (" + FIELD_INITING + ".get() != null)" +
        "    return true;" +
        "  if (!" + FIELD_INITED + ")" +
        "    " + FIELD_INITING + ".set(Boolean.TRUE);" +
        "  try {" +
        "    boolean result = _implies($$);" +
        "    return result;" +
        "  } finally {" +
        "    " + FIELD_INITED + " = true;" +
        "    " + FIELD_INITING + ".remove();" +
        "  }" +
        "}");
    method.setBody(body.toString());
  }
}
