package org.zeroturnaround.javarebel.integration.jboss5;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BaseClassLoaderDomainCBP extends JavassistClassBytecodeProcessor {
  
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception  {
    
    pool.importPackage("org.jboss.classloader.spi");
    pool.importPackage("org.jboss.classloader.spi.base");
    pool.importPackage("org.jboss.classloader.plugins");
    pool.importPackage("java.util");
    pool.importPackage("java.net");
    
    // The cache stores ClassCacheItem wrappers when that class exists. Otherwise it stores the
    // Loader directly.
    boolean hasLoaderCacheItem = true;
    String loaderCacheItem = "exported";
    try {
      CtClass cacheItemClass = pool.get("org.jboss.classloader.spi.base.BaseClassLoaderDomain$ClassCacheItem");
      loaderCacheItem = "new BaseClassLoaderDomain$ClassCacheItem($0, (Loader) exported)";
      try {
        cacheItemClass.getDeclaredConstructor(pool.get(new String[] {"org.jboss.classloader.spi.Loader"}));   
        // The single-Loader constructor replaces the two-argument form set above, when present.
        loaderCacheItem = "new BaseClassLoaderDomain$ClassCacheItem((Loader) exported)";                 
      } catch (NotFoundException notfound) {
        // the ClassCacheItem constructor also takes the domain ($0)
      }            
    } catch (NotFoundException notfound) {   
      hasLoaderCacheItem = false;
    }        
    
    CtMethod findLoaderInExports = cc.getDeclaredMethod("findLoaderInExports", pool.get(new String[] {
      "org.jboss.classloader.spi.base.BaseClassLoader",
      String.class.getName(),
      boolean.class.getName()}));
    
    // Replaces the body. A cached loader wins, and a blacklisted name gives null. Otherwise the
    // first export in classLoaders with the resource wins.
    findLoaderInExports.setBody("{" +
         ((hasLoaderCacheItem) ? 
           "   BaseClassLoaderDomain$ClassCacheItem item = (BaseClassLoaderDomain$ClassCacheItem) globalClassCache.get($2);" +
           "   if (item != null) {" +
           "     Loader loader = item.loader;" +
           "     if (loader != null) {" +
           "        return loader;" +
           "     }" +
           "   }" :
           "   Loader loader = (Loader) globalClassCache.get($2);" +
           "   if (loader != null) {" +
           "      return loader;" +
           "   }"
         ) +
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
         "            globalClassCache.put($2, " + loaderCacheItem + ");" +
         "         }" +
         "         return exported;" +
         "      }" +
         "   }" +
         "   if (canBlackList) {" +
         "      globalClassBlackList.put($2, $2);" +
         "   }" +
         "   return null;" +
         "}"
         );
    
    findLoaderInExports = cc.getDeclaredMethod("getResourceFromExports", pool.get(new String[] {
      "org.jboss.classloader.spi.base.BaseClassLoader",
      String.class.getName(),
      boolean.class.getName()}));
             
    // Same scan for resources: blacklisted names give null, the first export's URL is returned and
    // cached while canCache holds.
    findLoaderInExports.setBody("{" +              
         "   URL result = globalResourceCache.get($2);" +              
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

}
