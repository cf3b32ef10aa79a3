package org.zeroturnaround.javarebel.integration.gae;

import java.security.Permission;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Lets the GAE security manager grant access to declared class members
 * when that access comes from JavaRebel code.
 */
public class GaeCustomSecurityManagerCBP extends JavassistClassBytecodeProcessor {
  
  private static final Logger log = LoggerFactory.getInstance();
  
  private static final int STACK_TRACE_DEPTH = 10;

  /**
   * {@inheritDoc}
   * 
   * @see org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor#process(org.zeroturnaround.bundled.javassist.ClassPool, java.lang.ClassLoader, org.zeroturnaround.bundled.javassist.CtClass)
   */
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    CtMethod method = ctClass.getDeclaredMethod("checkPermission");
    // When the static check grants the permission, the original checkPermission() returns at once
    // and its own checks are skipped. Otherwise the original body runs unchanged.
    method.insertBefore("{" +
        "  if (" + GaeCustomSecurityManagerCBP.class.getName() + ".checkPermission($1))" +
        "    return;" +
        "}");
  }
  
  /**
   * Special handling for declared class members check
   * 
   * @param perm the {@link Permission} object to check
   * @return whether the permission is granted
   */
  public static boolean checkPermission(Permission perm) {
    // Only RuntimePermission("accessDeclaredMembers") can be granted here. Any other permission,
    // and any failure (logged), returns false, so the original check decides.
    try {
      if (!(perm instanceof RuntimePermission))
        return false;
      if (!"accessDeclaredMembers".equals(perm.getName()))
        return false;
  
      // allow to access declared members for internal use
      if (areDeclaredMembersAccessedByJavaRebel(ThreadUtil.getStackTrace()))
        return true;
      
    } catch (Throwable t) {
      log.error(t);
    }
    
    return false;
  }
  
  /**
   * A null stack trace, when Thread.getStackTrace() could not be looked up, is treated as not
   * coming from JavaRebel.
   */
  private static boolean areDeclaredMembersAccessedByJavaRebel(StackTraceElement[] stackTrace) {
    if (stackTrace == null)
      return false;
    
    // traverse the stacktrace to find out whether a Class.getDeclaredXyz() 
    // method is called from JavaRebel code
    int endIdx = stackTrace.length - 1;
    
    // Looks at no more than STACK_TRACE_DEPTH frames. With 20 frames, endIdx is 10, frames 0 to 9
    // are tested and their callers 1 to 10 are read. With 5 frames, frames 0 to 3 are tested.
    // stackTrace[i+1] therefore stays in bounds.
    if (endIdx > STACK_TRACE_DEPTH)
      endIdx = STACK_TRACE_DEPTH;
    
    for (int i = 0; i < endIdx; i++) {
      StackTraceElement elem = stackTrace[i];
      if ("java.lang.Class".equals(elem.getClassName()) && 
          elem.getMethodName().startsWith("getDeclared")) {
        String nextClassName = stackTrace[i+1].getClassName();
        if (nextClassName.startsWith("com.talnolio.javarebel"))
          return true;
      }
    }
    
    return false;
  }
}
