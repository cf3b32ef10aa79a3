/*
 * Edits the constructor that takes a `String[]`, adding a local `args` list. Each
 * `ProcessBuilder.command()` call inside it keeps its returned list in `args` and then strips the
 * JavaRebel jar from the `java.class.path` property. Each `ProcessBuilder.start()` call first
 * passes `args` to `JavaForkUtil.processArguments()`. This relies on a `command()` call running
 * before `start()` in that constructor, so that `args` holds the command list.
 */
package org.zeroturnaround.javarebel.integration.gae;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.AgentUtil;
import org.zeroturnaround.javarebel.integration.util.JavaForkUtil;

/**
 * This CBP removes the JavaRebel jar from the system class path and passes the
 * child process arguments to {@link JavaForkUtil} before the process is started
 */
public class KickStartCBP extends JavassistClassBytecodeProcessor {

  /**
   * System property read and rewritten by `removeRebelFromSystemClassPath()`.
   */
  private static final String JAVA_CLASS_PATH = "java.class.path";
  
  /**
   * {@inheritDoc}
   * 
   * @see org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor#process(org.zeroturnaround.bundled.javassist.ClassPool, java.lang.ClassLoader, org.zeroturnaround.bundled.javassist.CtClass)
   */
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    // Selects the constructor whose single parameter is a `String[]`.
    CtConstructor ctor = ctClass.getDeclaredConstructor(pool.get(new String[] { String[].class.getName() }));
    ctor.addLocalVariable("args", pool.get("java.util.List"));
    
    ctor.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Only calls whose declaring class is exactly `java.lang.ProcessBuilder` are rewritten.
        if ("java.lang.ProcessBuilder".equals(m.getClassName())) {
          if ("command".equals(m.getMethodName())) {
            // `$_` receives the original return value and is also kept in `args`; the class path
            // is edited after the command list is read.
            m.replace("$_ = $proceed();" +
                "args = $_;" +
                KickStartCBP.class.getName() + ".removeRebelFromSystemClassPath();");
          } else if ("start".equals(m.getMethodName())) {
            // The arguments are processed before the child is started, so changes to the list
            // reach the started process.
            m.replace(JavaForkUtil.class.getName() + ".processArguments(args);" +
                "$_ = $proceed();");
          }
        }
      }
    });
  }
  
  /**
   * Remove JavaRebel from the system class path before forking the child process
   */
  public static void removeRebelFromSystemClassPath() {
    // Null means the property is absent, and the method then changes nothing.
    String classPath = System.getProperty(JAVA_CLASS_PATH);
    if (classPath == null)
      return;

    // Example with ":" as separator: "a.jar:/x/rebel.jar" gives ["a.jar", "/x/rebel.jar"].
    String[] tokens = classPath.split(File.pathSeparator);
    // filter out JavaRebel jar
    String rebelPath = AgentUtil.getRebelJarPath().getAbsolutePath();
    List<String> list = new ArrayList<String>(Arrays.asList(tokens));
    for (final Iterator<String> itr = list.iterator(); itr.hasNext();) {
      String oldPath = itr.next();
      // Entries are compared by absolute path, so a relative entry that resolves to the jar also
      // matches. Every matching entry is removed, including duplicates.
      if (rebelPath.equals(new File(oldPath).getAbsolutePath()))
        itr.remove();
    }
    
    // An unchanged size means nothing matched, so the property is left alone and nothing is
    // logged.
    if (list.size() == tokens.length)
      return;
    
    // For the example above, with the jar at "/x/rebel.jar", the list ["a.jar"] becomes "a.jar".
    String newClassPath = joinClassPath(list);
    System.setProperty(JAVA_CLASS_PATH, newClassPath);
    LoggerFactory.getInstance().log("Replaced system class path '" + classPath + "' with '" + newClassPath + "'");
  }
  
  /**
   * Puts the separator only between entries: ["a", "b"] gives "a:b" on a ":" platform, and an
   * empty list gives "".
   */
  private static String joinClassPath(List<String> cps) {
    StringBuffer sb = new StringBuffer();
    for (final Iterator<String> itr = cps.iterator(); itr.hasNext();) {
      String path = itr.next();
      sb.append(path);
      if (itr.hasNext())
        sb.append(File.pathSeparator);
    }
    return sb.toString();
  }
}
