/*
 * Patches a class loader in two places. upToDate returns true at once when the running instance's
 * class is exactly the patched class. When childFirst is set, getClassPath combines its result
 * with the javarebel URLs for this loader, passing the javarebel list first.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ChangeAwareClassLoaderCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    pool.importPackage("java.net");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    // Subclasses fail the exact-name check and still run the original upToDate; a missing upToDate
    // is not caught, so process throws.
    cc.getDeclaredMethod("upToDate").insertBefore(
      "{" +
      "  if (\"" + cc.getName() + "\".equals(getClass().getName()))" +
      "    return true;" +
      "}"
    );

    try{
      // A null URL array leaves the result unchanged, and any failure is logged and swallowed so
      // the original classpath is still returned.
      cc.getDeclaredMethod("getClassPath").insertAfter(
          "{" +
          "  if (this.childFirst) {" +
          "    try {" +
          "      Integration integration = IntegrationFactory.getInstance();" +
          "      URL[] urls = integration.getRebelURLs($0, false);" +
          "      if (urls != null) {" +
          "        $_ = ResourceUtil.concatClassPath(ResourceUtil.toClassPath(urls), $_);" +
          "      }" +
          "    } catch (Throwable t) {" +
          "      LoggerFactory.getInstance().error(t);" +
          "    }" +
          "  }" +
          "}"
        );
      }
      catch (NotFoundException e){ /* Skip if absent */ }
  }
}
