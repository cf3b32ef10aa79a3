package org.zeroturnaround.javarebel.integration.tomcat;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Tomcat's default servlet reads static files from its resource directory context, which knows
 * nothing of rebel.xml web links. A file that the servlet context finds as a file: URL (Tomcat's
 * own resources are jndi: URLs), such as one of a web link, is served from that file.
 */
public class DefaultServletCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.apache.naming.resources");
    ctClass.getDeclaredMethod("serveResource").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("lookupCache".equals(m.getMethodName())) {
          m.replace(
              "{" +
              "  java.net.URL url = getServletContext().getResource($1);" +
              "  java.io.File file = url != null && \"file\".equals(url.getProtocol()) ? new java.io.File(url.toURI()) : null;" +
              "  if (file != null && file.isFile()) {" +
              "    FileDirContext dir = new FileDirContext();" +
              "    dir.setDocBase(file.getParent());" +
              "    $_ = new CacheEntry();" +
              "    $_.name = $1;" +
              "    $_.resource = (Resource) dir.lookup(file.getName());" +
              "    $_.attributes = (ResourceAttributes) dir.getAttributes(file.getName());" +
              "  } else {" +
              "    $_ = $proceed($$);" +
              "  }" +
              "}");
        }
      }
    });
  }
}
