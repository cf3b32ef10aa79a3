/*
 * Wraps compileMaybeExit so that when it fails with an IOException, the compiler errors are echoed
 * to the javarebel log before the same exception is rethrown.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class CompilerInvokerCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");

    CtMethod compileMaybeExit = cc.getDeclaredMethod("compileMaybeExit");
    // The original body is saved as __compileMaybeExit before setBody replaces it; adding the copy
    // first is what keeps the original code callable.
    cc.addMethod( CtNewMethod.copy( compileMaybeExit, "__compileMaybeExit", cc, null ) );

    // $$ forwards all original arguments; a failure while fetching or echoing errors is only
    // logged, so the original IOException is still the one thrown.
    compileMaybeExit.setBody(
        "{" +
        "  Logger log = LoggerFactory.getInstance();" +
        "  try {" +
        "    __compileMaybeExit($$);" +
        "  }" +
        "  catch (java.io.IOException e) {" +
        "    try {" +
        "      String errors = getCompilerErrors();" +

        "      log.echo(\"<Weblogic-CompilerInvoker>: \" + errors);" +
        "    }" +
        "    catch (Throwable t) {" +
        "      log.error(t);" +
        "    }" +
        "    throw e;" +
        "  }" +
        "}"
      );
  }
}
