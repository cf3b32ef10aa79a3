/*
 * Rewrites `initContext()` so that each write to its `context` field first passes the assigned
 * value's servlet context to `ServletContexxtHelper.set()`. An added exit block then passes null
 * to the same method.
 */
package org.zeroturnaround.javarebel.integration.gae;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * While <code>initContext()</code> runs, {@link ServletContexxtHelper} holds the servlet
 * context assigned to the <code>context</code> field; it is cleared when the method ends.
 */
public class JettyContainerServiceCBP extends JavassistClassBytecodeProcessor {

  /**
   * {@inheritDoc}
   * 
   * @see org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor#process(org.zeroturnaround.bundled.javassist.ClassPool, java.lang.ClassLoader, org.zeroturnaround.bundled.javassist.CtClass)
   */
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    CtMethod method = ctClass.getDeclaredMethod("initContext");
    method.instrument(new ExprEditor() {
      public void edit(FieldAccess f) throws CannotCompileException {
        // Only writes to a field named `context` are replaced; reads and other fields keep their
        // original bytecode.
        if ("context".equals(f.getFieldName()) && f.isWriter()) {
          // replace the assignment 
          f.replace("{" +
              "  " + ServletContexxtHelper.class.getName() + ".set(" +
              	"    (" + RebelServletContext.class.getName() + ") $1.getServletContext());" +
        	  "  $proceed($1);" +
              "}");
        }
      }
    });
    // The true argument makes this run as a finally block, so null is also passed when
    // `initContext()` throws.
    method.insertAfter(ServletContexxtHelper.class.getName() + ".set(null);", true);
  }
}
