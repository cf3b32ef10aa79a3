/*
 * Turns a bean wrapper class into a reload listener that drops its cached introspection data for a
 * class when that class changes. Before each `getClassKeyMap()` lookup, the class passed in is
 * checked for reloading. After `introspectClassInternal()` returns, the wrapper registers itself
 * as a listener for that class. Reload events then reach the added `onClassEvent()`, which calls
 * `removeIntrospectionInfo()`. That method comes from the target class when it declares one, and
 * is generated here otherwise.
 */
package org.zeroturnaround.javarebel.integration.freemarker;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BeansWrapperCBP extends JavassistClassBytecodeProcessor
{
  /**
   * {@inheritDoc}
   * 
   * @see org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor#process(org.zeroturnaround.bundled.javassist.ClassPool, java.lang.ClassLoader, org.zeroturnaround.bundled.javassist.CtClass)
   */
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    // Lets the injected source name `ReloaderFactory` without its package.
    pool.importPackage("org.zeroturnaround.javarebel");

    // add interface ClassEventListener
    ctClass.addInterface(pool.get(ClassEventListener.class.getName()));
    
    // check for reloaded classes before getClassKeyMap()
    CtMethod method = ctClass.getDeclaredMethod("getClassKeyMap");
    // `$1` is the class argument of `getClassKeyMap()`, so a changed class is reloaded before its
    // cached key map is read.
    method.insertBefore("ReloaderFactory.getInstance().checkAndReload($1);");
    
    // register the instance as a reload listener after introspectClassInternal()
    method = ctClass.getDeclaredMethod("introspectClassInternal");
    // Plain `insertAfter` runs only when the method returns normally, so a class whose
    // introspection threw is not registered.
    method.insertAfter("ReloaderFactory.getInstance().addClassReloadListener($1, this);");  
    
    // add removeIntrospectionInfo if it is missing
    try {
      // Used only as a presence test; a declared method is kept as is.
      ctClass.getDeclaredMethod("removeIntrospectionInfo");
    } catch (NotFoundException e) {
      // The generated body refers to `classCache`, `cachedClassNames` and `modelCache` on the
      // target class. It takes the `classCache` lock first and then the wrapper's own lock.
      method = CtNewMethod.make("void removeIntrospectionInfo(Class clazz) {" +
          "  synchronized(classCache) {" +
          "    classCache.remove(clazz);" +
          "    cachedClassNames.remove(clazz.getName());" +
          "    synchronized(this) {" +
          "      modelCache.clearCache();" +
          "    }" +
          "  }" +
          "}", ctClass);
      ctClass.addMethod(method);
    }
    
    // implement an onClassEvent()
    method = CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {" +
        "  removeIntrospectionInfo(klass);" +
    	"}", ctClass);
    // `eventType` is ignored, so every event for a registered class clears its cached data.
    ctClass.addMethod(method);
    
    method = CtNewMethod.make("public int priority() { return 0; }", ctClass);
    ctClass.addMethod(method);
  }
}
