/*
 * Rewrites the bytecode of a JBoss 5 class loader class so that it works with the integration
 * returned by IntegrationFactory. The class is made to implement ClassResourceSource and
 * JBoss5ResourceSource. Each instance is registered once its constructor finishes and unregistered
 * when shutdownClassLoader runs. Hooks placed ahead of the local class and resource lookups let
 * the integration answer first, and the original code runs only when it does not. The added
 * methods wrap the policy's URLs as Resource objects, reached through JBoss5ResourceUtil under the
 * policy's access control context.
 */
package org.zeroturnaround.javarebel.integration.jboss5;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BaseClassLoaderCBP extends JavassistClassBytecodeProcessor {

  /**
   * Lazily filled caches of Class objects, each set by the ternary at its first use below; only
   * their names are read back, to look up CtClass entries.
   */
  static Class classResourceSourceClass;
  static Class jboss5ResourceSourceClass;
  static Class stringClass;
  static Class setClass;

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // These imports let the short names in the injected source, such as Resource, URL,
    // IntegrationFactory and ResourceUtil, compile against this pool.
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.jboss5");
    cp.importPackage("org.jboss.classloader.plugins");

    ctClass.addInterface(cp.get((BaseClassLoaderCBP.classResourceSourceClass == null ? (BaseClassLoaderCBP.classResourceSourceClass = BaseClassLoaderCBP.classForName("org.zeroturnaround.javarebel.ClassResourceSource")) : BaseClassLoaderCBP.classResourceSourceClass).getName()));
    ctClass.addInterface(cp.get((BaseClassLoaderCBP.jboss5ResourceSourceClass == null ? (BaseClassLoaderCBP.jboss5ResourceSourceClass = BaseClassLoaderCBP.classForName("org.zeroturnaround.javarebel.integration.jboss5.JBoss5ResourceSource")) : BaseClassLoaderCBP.jboss5ResourceSourceClass).getName()));

    CtConstructor[] ctConstructors = ctClass.getConstructors();
    // insertAfter runs on normal return, so each loader is registered only once built; passing $0
    // as ClassResourceSource relies on the interface added above.
    for (int i = 0; i < ctConstructors.length; i++)
      ctConstructors[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);");

    try {
      // Without a declared shutdownClassLoader, no unregister hook is added.
      ctClass.getDeclaredMethod("shutdownClassLoader").insertBefore("IntegrationFactory.getInstance().unregisterClassLoader($0);");
    } catch (NotFoundException e) {
      // no shutdownClassLoader method to hook into
    }

    String loadedClassesUpdate;
    // loadedClasses may be a Set or a Map, so its field signature picks add($1) or put($1, $1) for
    // the injected code to compile.
    if("Ljava/util/Set;".equals(ctClass.getField("loadedClasses").getSignature()))
      loadedClassesUpdate = "loadedClasses.add($1);";
    else
      loadedClassesUpdate = "loadedClasses.put($1, $1);";

    // An already loaded class is returned as is. Otherwise the integration may supply a reloadable
    // class for $1, which is recorded in loadedClasses and returned. Only when both give null does
    // the original body run.
    ctClass.getMethod("loadClassLocally", "(Ljava/lang/String;Z)Ljava/lang/Class;").insertBefore(
        "{" +
        "  Class result2 = isLoadedClass(name, trace);" +
        "  if (result2 != null) {" +
        "    return result2;" +
        "  }" +
        "  result2 = org.zeroturnaround.javarebel.IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
        "  if (result2 != null) {" +
                "    " + loadedClassesUpdate +
        "    return result2;" +
        "  }" +
        "}"
    );

    ctClass.getMethod("getResourceLocally", "(Ljava/lang/String;Z)Ljava/net/URL;").insertBefore(
        "{" +
          "  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();"+
          "  if (integration.isResourceReplaced($0, $1))" +
          "    return integration.findResource($0, $1);" +
          "}"
        );


    // The method returns void and fills the Set passed as $2. Replaced resources are copied from
    // the Enumeration into that set, and the early return skips the original lookup.
    ctClass.getDeclaredMethod("getResourcesLocally", cp.get(new String[] { (BaseClassLoaderCBP.stringClass == null ? (BaseClassLoaderCBP.stringClass = BaseClassLoaderCBP.classForName("java.lang.String")) : BaseClassLoaderCBP.stringClass).getName(), (BaseClassLoaderCBP.setClass == null ? (BaseClassLoaderCBP.setClass = BaseClassLoaderCBP.classForName("java.util.Set")) : BaseClassLoaderCBP.setClass).getName(), Boolean.TYPE.getName() })).insertBefore(
        "{" +
          "  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
          "  if (integration.isResourceReplaced($0, $1)) {" +
          "    List result = new ArrayList();" +
					"    Enumeration resources = integration.findResources($0, $1);" +
          "    while (resources.hasMoreElements()) {" +
          "      result.add(resources.nextElement());" +
          "    }" +
          "    $2.addAll(result);" +
          "    return;" +
          "  }" +
          "}"
        );

    ctClass.addMethod(CtNewMethod.make("public Resource getJBoss5LocalResource(String resourcePath) {" +
        "  URL url = policy.getResource(resourcePath);" +
        "  if (url == null) return null;" +
        "  return ResourceUtil.asResource(url);" +
        "}",
        ctClass));

    // URLs are gathered in a HashSet, so duplicates collapse and the array follows hash order. If
    // nothing is found the method returns null, not an empty array.
    ctClass.addMethod(CtNewMethod.make("public Resource[] getJBoss5LocalResources(String resourcePath) {" +
        "  HashSet urlSet = new HashSet();" +
        "  policy.getResources(resourcePath, urlSet);" +
        "  if (urlSet.size() == 0) return null;" +
        "  URL[] urls = (URL[]) urlSet.toArray(new URL[urlSet.size()]);" +
        "  Resource[] result = new Resource[urls.length];" +
        "  for (int i = 0; i < urls.length; i++) {" +
        "    result[i] = ResourceUtil.asResource(urls[i]);" +
        "  }" +
        "  return result;" +
        "}",
        ctClass));

    // JBoss5ResourceUtil calls getJBoss5LocalResource back on this loader inside the policy's
    // access control context.
    ctClass.addMethod(CtNewMethod.make("public Resource getLocalResource(String resourcePath) {" +
        "  return JBoss5ResourceUtil.getLocalResource((JBoss5ResourceSource) $0, resourcePath, $0.policy.getAccessControlContext());" +
        "}",
            ctClass));

    ctClass.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {" +
            "  String resourcePath = ClassLoaderUtils.classNameToPath(className);" +
            "  return getLocalResource(resourcePath);" +
            "}",
        ctClass));

    ctClass.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String resourcePath) {" +
        "  return JBoss5ResourceUtil.getLocalResources((JBoss5ResourceSource) $0, resourcePath, $0.policy.getAccessControlContext());" +
        "}",
            ctClass));

    // Each HashSet created in loadResources becomes a LinkedHashSet, so results keep the order in
    // which they were added.
    ctClass.getDeclaredMethod("loadResources", cp.get(new String[] { (BaseClassLoaderCBP.stringClass == null ? (BaseClassLoaderCBP.stringClass = BaseClassLoaderCBP.classForName("java.lang.String")) : BaseClassLoaderCBP.stringClass).getName() })).instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        if ("java.util.HashSet".equals(e.getClassName()))
          e.replace("$_ = new java.util.LinkedHashSet();");
      }
    });
  }

  /**
   * A missing class becomes a NoClassDefFoundError whose cause is the ClassNotFoundException.
   */
  static Class class$(String className)
   {
     try
     {
       return Class.forName(className);
     } catch (ClassNotFoundException e) {
       throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
     }
   }

   static Class classForName (String className) {
   try {
   return class$(className);
   }
   catch (Throwable t) {
   throw rethrowUnchecked(t);
   }
   }

   /**
    * The cast to T is erased, so t is thrown as is, checked or not. The return type only lets
    * callers write throw rethrowUnchecked(t).
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t)
       throws T {
   throw (T) t;
   }

}
