package org.zeroturnaround.javarebel.integration.jboss5;

import java.util.Set;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BaseClassLoaderCBP extends JavassistClassBytecodeProcessor {

  /**
   * Registers the loader after each constructor and unregisters it on shutdown. Reloadable classes
   * and replaced resources are answered ahead of local loading.
   */
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception  {
    pool.importPackage("java.util");
    pool.importPackage("java.net"); 
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.support");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage("org.zeroturnaround.javarebel.integration.jboss5");
    pool.importPackage("org.jboss.classloader.plugins");

    cc.addInterface(pool.get(ClassResourceSource.class.getName()));
    
    cc.addInterface(pool.get(JBoss5ResourceSource.class.getName()));
    
    CtConstructor[] cs = cc.getConstructors();
    for (int i = 0; i < cs.length; i++) {
      // Unlike the JBoss 4 loader, every instance is registered, with no class-name exclusion.
      cs[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);");
    }
        
    try {
      cc.getDeclaredMethod("shutdownClassLoader").insertBefore("IntegrationFactory.getInstance().unregisterClassLoader($0);");
    } catch (NotFoundException notfound) {
      //ignore
    }

    String loadedStatement;
    // loadedClasses is either a Set or a keyed map, so the inserted record call matches its type.
    // If the field is missing, getField throws and process aborts.
    if ("Ljava/util/Set;".equals(cc.getField("loadedClasses").getSignature()))
      loadedStatement = "loadedClasses.add($1);";
    else
      loadedStatement = "loadedClasses.put($1, $1);";
    
    // A reloadable class is recorded in loadedClasses before returning. A null result falls
    // through to the original local loading.
    cc.getMethod("loadClassLocally", "(Ljava/lang/String;Z)Ljava/lang/Class;").insertBefore(
        "{" +
        "  Class result2 = isLoadedClass(name, trace);" +
        "  if (result2 != null) {" +
        "    return result2;" +
        "  }" +
        "  result2 = org.zeroturnaround.javarebel.IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
        "  if (result2 != null) {" +
        "    " + loadedStatement +
        "    return result2;" +
        "  }" +
        "}"        
        ); 

    // Replaced resources bypass the original local lookup. Other names run the original body.
    cc.getMethod("getResourceLocally", "(Ljava/lang/String;Z)Ljava/net/URL;").insertBefore("{" +
        "  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
        "  if (integration.isResourceReplaced($0, $1))" +
        "    return integration.findResource($0, $1);" +
        "}"
        );
    // Replaced resources are copied into the caller's set ($2), and the method returns before the
    // original lookup adds anything.
    cc.getDeclaredMethod("getResourcesLocally", pool.get(new String[] {
      String.class.getName(),
      Set.class.getName(),
      boolean.class.getName()})).insertBefore("{" +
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

    // Asks the policy directly and returns null when it has no URL.
    cc.addMethod(CtNewMethod.make(
        "public Resource getJBoss5LocalResource(String resourcePath) {" +
          "  URL url = policy.getResource(resourcePath);" +
          "  if (url == null) return null;" +
          "  return ResourceUtil.asResource(url);" +
        "}"
      , cc));        
    // URLs collect in a HashSet, so duplicates collapse and order is unspecified. An empty result
    // gives null, not an empty array.
    cc.addMethod(CtNewMethod.make(
        "public Resource[] getJBoss5LocalResources(String resourcePath) {" +
          "  HashSet urlSet = new HashSet();" +
          "  policy.getResources(resourcePath, urlSet);" +
          "  if (urlSet.size() == 0) return null;" +
          "  URL[] urls = (URL[]) urlSet.toArray(new URL[urlSet.size()]);" +
          "  Resource[] result = new Resource[urls.length];" +
          "  for (int i = 0; i < urls.length; i++) {" +
          "    result[i] = ResourceUtil.asResource(urls[i]);" +
          "  }" +
          "  return result;" +
        "}"
      , cc));
    
    // Goes through JBoss5ResourceUtil, which calls getJBoss5LocalResource back under the policy's
    // AccessControlContext.
    cc.addMethod(CtNewMethod.make(
        "public Resource getLocalResource(String resourcePath) {" +
        "  return JBoss5ResourceUtil.getLocalResource((JBoss5ResourceSource) $0, resourcePath, $0.policy.getAccessControlContext());" +
        "}"
      , cc));
    
    // Routed through getLocalResource, so class lookups get the same privileged context.
    cc.addMethod(CtNewMethod.make(
        "public Resource getClassResource(String className) {" +
          "  String resourcePath = ClassLoaderUtils.classNameToPath(className);" +
          "  return getLocalResource(resourcePath);" +
        "}"
      , cc));
   
    cc.addMethod(CtNewMethod.make(
        "public Resource[] getLocalResources(String resourcePath) {" +
        "  return JBoss5ResourceUtil.getLocalResources((JBoss5ResourceSource) $0, resourcePath, $0.policy.getAccessControlContext());" +
        "}"
      , cc));
    
    
    // keep resource order stable
    CtMethod loadResources = cc.getDeclaredMethod("loadResources", pool.get(new String[] {
      String.class.getName()}));
    loadResources.instrument(new ExprEditor() {

      public void edit(NewExpr e) throws CannotCompileException {
        if ("java.util.HashSet".equals(e.getClassName())) {
          // LinkedHashSet extends HashSet, so it fits wherever a HashSet was expected. Any
          // constructor arguments, such as capacity, are dropped.
          e.replace("$_ = new java.util.LinkedHashSet();");  
        }
      }
      
    });
  }

}
