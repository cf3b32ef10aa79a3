package org.zeroturnaround.javarebel.integration.jetty;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Registers Jetty's servlet context when its context handler starts, once the web application's
 * resources (and so its WEB-INF/classes/rebel.xml) can be read, not when the context is
 * constructed. getResource, from which the default servlet serves static files, gives replaced
 * resources first.
 */
public class EclipseJettyContextHandlerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    ctClass.getDeclaredMethod("startContext").insertBefore(
        "ServletIntegrationFactory.getInstance().registerServletContext((RebelServletContext) _scontext);");
    ctClass.getDeclaredMethod("getResource", new CtClass[] {cp.get("java.lang.String")}).insertBefore(
        "{" +
        "  ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
        "  if (integration.isResourceReplaced((RebelServletContext) _scontext, $1)) {" +
        "    java.net.URL url = integration.getResource((RebelServletContext) _scontext, $1);" +
        "    return url == null ? null : newResource(url);" +
        "  }" +
        "}");
  }
}
