/*
 * Rewrites an OSGi bundle class path manager so that class and resource lookups go through the
 * reloading integration, and so the class can serve its own resources as a ClassResourceSource.
 * Class lookups first return an already loaded class or a reloadable one. Resource lookups return
 * integration-provided resources when a name is marked replaced. processClassResourceSource builds
 * private __-prefixed copies of the resource lookup chain that try a local bundle entry before the
 * usual search. It exposes them through getLocalResource, getLocalResources and getClassResource.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EquinoxClassPathManagerClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass clazz) throws Exception {
    // This import lets the added methods resolve short names such as ResourceUtil.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // This runs before the findLocalResource and findLocalResources hooks below are inserted, so
    // the __ copies it makes do not contain the replaced-resource checks.
    processClassResourceSource(cp, clazz);

    // return already loaded or reloadable classes before the regular lookup
    clazz.getMethod("findLocalClassImpl", "(Ljava/lang/String;[Lorg/eclipse/osgi/baseadaptor/hooks/ClassLoadingStatsHook;)Ljava/lang/Class;")
        .insertBefore("{" +
                "   synchronized (classloader) {" +
                "      Class result =" +
                "        classloader.publicFindLoaded($1);" +
                "      if (result != null)" +
                "        return result;" +
                "      result = " +
                "        org.zeroturnaround.javarebel.IntegrationFactory.getInstance()" +
                "          .findReloadableClass((ClassLoader) classloader, $1);" +
                "      if (result != null)" +
                "        return result;" +
                "    }" +
                "}");
    // serve replaced resources through the integration
    clazz.getDeclaredMethod("findLocalResource", cp.get(new String[] {(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass).getName()}))
        .insertBefore("{" +
                "  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
                "  if (integration.isResourceReplaced((ClassLoader) classloader, $1))" +
                "    return integration.findResource((ClassLoader) classloader, $1);" +
                "}");
    // Same check as for findLocalResource, but it returns all matches from the integration.
    clazz.getDeclaredMethod("findLocalResources", cp.get(new String[] {(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass).getName()}))
        .insertBefore("{" +
                "  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
                "  if (integration.isResourceReplaced((ClassLoader) classloader, $1))" +
                "    return integration.findResources((ClassLoader) classloader, $1);" +
                "}");
  }

  /**
   * Each copy's calls are redirected into the next copy: __findLocalResource calls
   * __findLocalResourceImpl, which calls __findResourceImpl, and __findLocalResources calls
   * __findResourceImpl directly. Every redirection target is added to the class before the copy
   * that calls it is instrumented, because the replacement source is compiled against the methods
   * present at that moment.
   */
  private void processClassResourceSource(ClassPool cp, CtClass clazz) throws NotFoundException, CannotCompileException {
    clazz.addInterface(cp.get((classResourceSourceClass == null ? (classResourceSourceClass = loadClass("org.zeroturnaround.javarebel.ClassResourceSource")) : classResourceSourceClass).getName()));

    // findLocalEntry(String, int) is not present in every version
    boolean hasIndexedFindLocalEntry = false;
    // Probes for the two-argument findLocalEntry; when it is absent, getDeclaredMethod throws and
    // the flag stays false.
    try {
      clazz.getDeclaredMethod("findLocalEntry", cp.get(new String[] {(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass).getName(),
           int.class.getName()}));
      hasIndexedFindLocalEntry = true;
    } catch (NotFoundException e) {}

    CtMethod ctMethod = CtNewMethod.copy(clazz.getDeclaredMethod("findResourceImpl",
        cp.get(new String[]{(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass).getName(),
           "org.eclipse.osgi.baseadaptor.bundlefile.BundleFile",
           int.class.getName()})),
        "__findResourceImpl",
        clazz,
        null);

    // Example: without the indexed findLocalEntry, a call with $3 equal to 0 tries
    // findLocalEntry($1) first, while $3 equal to 2 goes straight to the original
    // findResourceImpl. With the indexed variant, findLocalEntry($1, $3) is always tried. A null
    // entry, or any exception from getLocalURL, also falls back to findResourceImpl with all the
    // original arguments.
    ctMethod.setBody(
          "{" +
          (hasIndexedFindLocalEntry ? "" : "if  ($3 < 1) ") +
          "  {" +
          "    org.eclipse.osgi.baseadaptor.bundlefile.BundleEntry be = findLocalEntry($1" + (hasIndexedFindLocalEntry ? ", $3" : "") + ");" +
          "    if (be != null) {" +
          "      try {" +
          "        return be.getLocalURL();" +
          "      } catch (Exception e) {}" +
          "    }" +
          "  }" +
          "  return findResourceImpl($$);" +
          "}");
    clazz.addMethod(ctMethod);

    // The two-argument findResourceImpl is optional; when it is absent, no overload of
    // __findResourceImpl is added for it.
    try {
      CtMethod ctMethod2 = CtNewMethod.copy(clazz.getDeclaredMethod("findResourceImpl",
        cp.get(new String[]{(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass).getName(),
           "org.eclipse.osgi.baseadaptor.bundlefile.BundleFile"})),
        "__findResourceImpl",
        clazz,
        null);

      ctMethod2.instrument(
        new ExprEditor() {
          public void edit(MethodCall m)
                        throws CannotCompileException {
              // Each findResourceImpl call in the copy is replaced by the same call to
              // __findResourceImpl, with its result assigned to $_.
              if ("findResourceImpl".equals(m.getMethodName()))
                          m.replace("{  $_= __findResourceImpl($$);}");
            }
          });

      clazz.addMethod(ctMethod2);
    } catch (NotFoundException e) {}

    CtMethod findLocalResourceImpl;
    // This is copied by name alone, and its findResourceImpl calls are sent to the
    // __findResourceImpl copies added above.
    findLocalResourceImpl = CtNewMethod.copy(clazz.getDeclaredMethod("findLocalResourceImpl"), "__findLocalResourceImpl", clazz, null);
    findLocalResourceImpl.instrument(
        new ExprEditor() {
          public void edit(MethodCall m)
                        throws CannotCompileException {
              if ("findResourceImpl".equals(m.getMethodName()))
                          m.replace("{  $_= __findResourceImpl($$);}");
            }
          });
    clazz.addMethod(findLocalResourceImpl);

    // Copied from findLocalResource before any hook has been inserted into it, with its call to
    // findLocalResourceImpl redirected to the copy added just before.
    findLocalResourceImpl = CtNewMethod.copy(clazz.getDeclaredMethod("findLocalResource"), "__findLocalResource", clazz, null);
    findLocalResourceImpl.instrument(
        new ExprEditor() {
          public void edit(MethodCall m)
                        throws CannotCompileException {
              if ("findLocalResourceImpl".equals(m.getMethodName()))
                          m.replace("{  $_= __findLocalResourceImpl($$);}");
            }
          });
    clazz.addMethod(findLocalResourceImpl);

    // This copy skips the findLocalResourceImpl level and sends its findResourceImpl calls
    // straight to __findResourceImpl.
    findLocalResourceImpl = CtNewMethod.copy(clazz.getDeclaredMethod("findLocalResources"), "__findLocalResources", clazz, null);
    findLocalResourceImpl.instrument(
        new ExprEditor() {
          public void edit(MethodCall m)
                        throws CannotCompileException {
              if ("findResourceImpl".equals(m.getMethodName()))
                          m.replace("{  $_= __findResourceImpl($$);}");
            }
          });
    clazz.addMethod(findLocalResourceImpl);

    // ResourceUtil converts the URL found by the copied chain into a Resource.
    ctMethod = CtNewMethod.make("public Resource getLocalResource(String name) {" +
                                "  return ResourceUtil.asResource(__findLocalResource(name));" +
                                "}", clazz);
    clazz.addMethod(ctMethod);

    ctMethod = CtNewMethod.make("public Resource[] getLocalResources(String name) {" +
                                "  return ResourceUtil.asResources(__findLocalResources(name));" +
                                "}", clazz);
    clazz.addMethod(ctMethod);

    // Example: "com.acme.Foo" becomes "com/acme/Foo.class", and a nested name such as "a.B$C"
    // keeps its dollar sign as "a/B$C.class".
    ctMethod = CtNewMethod.make("public Resource getClassResource(String className) {" +
                                "  return getLocalResource(className.replace('.', '/') + \".class\");" +
                                "}", clazz);
    clazz.addMethod(ctMethod);
  }

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
    }
  }

  /**
   * Filled on first use by any lookup in process and reused afterwards.
   */
  static Class stringClass;

  static Class classResourceSourceClass;

}
