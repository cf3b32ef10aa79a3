/*
 * Replaces the bodies of the domain's findLoaderInExports and getResourceFromExports with scans
 * over the exported loader of each registered class loader, backed by the global caches and
 * blacklists. Before it builds the code, it checks whether a nested ClassCacheItem class exists
 * and which constructor it has, and shapes the class cache reads and writes to match. A hit is
 * cached only while every loader checked so far, including the one that found it, has a cacheable
 * policy. A name that no loader finds is blacklisted only if every policy allows blacklisting.
 */
package org.zeroturnaround.javarebel.integration.jboss5;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BaseClassLoaderDomainCBP extends JavassistClassBytecodeProcessor {

  static Class stringClass;

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // These imports let the generated bodies use short names such as Loader, BaseDelegateLoader,
    // ClassLoaderInformation and Iterator.
    cp.importPackage("org.jboss.classloader.spi");
    cp.importPackage("org.jboss.classloader.spi.base");
    cp.importPackage("org.jboss.classloader.plugins");
    cp.importPackage("java.util");
    cp.importPackage("java.net");

    // cacheLoader tells whether globalClassCache holds ClassCacheItem wrappers or bare loaders.
    // exportedVal is the source expression stored on a cache hit.
    boolean cacheLoader = true;
    String exportedVal = "exported";
    try {
      // A NotFoundException here means the nested class is absent, which selects the layout that
      // stores loaders directly.
      CtClass cacheItem = cp.get("org.jboss.classloader.spi.base.BaseClassLoaderDomain$ClassCacheItem");
      exportedVal = "new BaseClassLoaderDomain$ClassCacheItem($0, (Loader) exported)";
      cacheLoader = true;
      try {
        // The single-Loader constructor is used when it exists. Otherwise exportedVal keeps the
        // two-argument form that also passes the domain as $0.
        cacheItem.getDeclaredConstructor(cp.get(new String[] {"org.jboss.classloader.spi.Loader"}));
        exportedVal = "new BaseClassLoaderDomain$ClassCacheItem((Loader) exported)";
      } catch (NotFoundException e) {
        // cache item constructor also takes the domain
      }
    } catch(NotFoundException e) {
      // In this layout globalClassCache maps class names straight to Loader instances.
      cacheLoader = false;
    }

    // $2 is the class name, and a cached item with a null loader falls through to the scan.
    // Example: loader A is cacheable, B's policy is not, and C finds the name; C's exported loader
    // is returned but not cached, because canCache turned false at B and never turns back.
    ctClass.getDeclaredMethod("findLoaderInExports", cp.get(new String[] { "org.jboss.classloader.spi.base.BaseClassLoader", (BaseClassLoaderDomainCBP.stringClass == null ? (BaseClassLoaderDomainCBP.stringClass = BaseClassLoaderDomainCBP.classForName("java.lang.String")) : BaseClassLoaderDomainCBP.stringClass).getName(), Boolean.TYPE.getName() })).setBody(
        "{" +
        (cacheLoader ? "   BaseClassLoaderDomain$ClassCacheItem item = (BaseClassLoaderDomain$ClassCacheItem) globalClassCache.get($2);" +
                       "   if (item != null) {" +
                       "     Loader loader = item.loader;" +
                       "     if (loader != null) {" +
                       "        return loader;" +
                       "     }" +
                       "   }" :
                       "   Loader loader = (Loader) globalClassCache.get($2);" +
                       "   if (loader != null) {" +
                       "      return loader;" +
                       "   }") +
        "   if (globalClassBlackList.containsKey($2)) {" +
        "      return null;" +
        "   }" +
        "   boolean canCache = true;" +
        "   boolean canBlackList = true;" +
        "   for (Iterator i = classLoaders.iterator(); i.hasNext();) {" +
        "      ClassLoaderInformation info = (ClassLoaderInformation) i.next();" +
                "       BaseDelegateLoader exported = info.getExported();" +
        "      BaseClassLoaderPolicy loaderPolicy = exported.getPolicy();" +
        "      if (loaderPolicy == null || loaderPolicy.isCacheable() == false)" +
        "         canCache = false;" +
        "      if (loaderPolicy == null || loaderPolicy.isBlackListable() == false)" +
        "         canBlackList = false;" +
        "      if (exported.getResource($2) != null) {" +
        "         if (canCache) {" +
        "            globalClassCache.put($2, " + exportedVal + ");" +
        "         }" +
        "         return exported;" +
        "      }" +
        "   }" +
        "   if (canBlackList) {" +
        "      globalClassBlackList.put($2, $2);" +
        "   }" +
        "   return null;" +
        "}");

    // This is the same scan for resources: a cached URL is returned first, and a blacklisted path
    // returns null before any loader is asked.
    ctClass.getDeclaredMethod("getResourceFromExports", cp.get(new String[] { "org.jboss.classloader.spi.base.BaseClassLoader", (BaseClassLoaderDomainCBP.stringClass == null ? (BaseClassLoaderDomainCBP.stringClass = BaseClassLoaderDomainCBP.classForName("java.lang.String")) : BaseClassLoaderDomainCBP.stringClass).getName(), Boolean.TYPE.getName() })).setBody(
        "{   URL result = globalResourceCache.get($2);" +
                "   if (result != null) {" +
                "      return result;" +
                "   }" +
                "   if (globalResourceBlackList.containsKey($2)) {" +
                "      return null;" +
                "   }" +
                "   boolean canCache = true;" +
                "   boolean canBlackList = true;" +
                "   for (Iterator i = classLoaders.iterator(); i.hasNext();) {" +
                "      ClassLoaderInformation info = (ClassLoaderInformation) i.next();" +
                "      BaseDelegateLoader loader = info.getExported();" +
                "      BaseClassLoaderPolicy loaderPolicy = loader.getPolicy();" +
                "      if (loaderPolicy == null || loaderPolicy.isCacheable() == false)" +
                "         canCache = false;" +
                "      if (loaderPolicy == null || loaderPolicy.isBlackListable() == false)" +
                "         canBlackList = false;" +
                "      result = loader.getResource($2);" +
                "      if (result != null) {" +
                "         if (canCache) {" +
                "            globalResourceCache.put($2, result);" +
                "         }" +
                "         return result;" +
                "      }" +
                "   }" +
                "   if (canBlackList) {" +
                "      globalResourceBlackList.put($2, $2);" +
                "   }" +
                "   return null;" +
                "}"
    );
  }

  /**
   * Class.forName, with a missing class reported as NoClassDefFoundError carrying the original
   * cause.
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
    * The erased cast rethrows t unchanged. The return type exists only so callers can write throw.
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t)
       throws T {
   throw (T) t;
   }

}
