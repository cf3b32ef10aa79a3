/*
 * Uses Javassist to rewrite a class loader class so that it registers itself with the integration
 * and serves class bytecode. It makes the class implement ClassResourceSource. It appends a call
 * to every constructor that registers the new instance as a class loader, with itself as the
 * resource source. It adds getClassResource, getLocalResource and getLocalResources, built on the
 * superclass's findResource and findResources.
 */
package org.zeroturnaround.javarebel.integration.classworlds;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ClassRealmCBP extends JavassistClassBytecodeProcessor {

  
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {

    // These imports let the injected source strings below use unqualified class names.
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        
    ctClass.addInterface(cp.get((classResourceSourceType == null ? (classResourceSourceType = classForName("org.zeroturnaround.javarebel.ClassResourceSource")) : classResourceSourceType).getName()));

    CtConstructor[] ctors = ctClass.getConstructors();
    for (int i = 0; i < ctors.length; i++) {
      // insertAfter runs after the constructor body, so this ($0) is fully built when it is
      // registered. The cast holds because the interface was added just above.
      ctors[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);");
    }

    ctClass.addMethod(CtNewMethod.make("public Resource getClassResource(String className) { return ResourceUtil.getClassResource(this, className);}", ctClass));
    // Calls the superclass's findResource directly. A missing resource yields null rather than a
    // Resource.
    ctClass.addMethod(CtNewMethod.make("public Resource getLocalResource(String resourcePath) { URL url = super.findResource(resourcePath); if (url == null) return null;\n return ResourceUtil.asResource(url);}", ctClass));
    // Returns null, not an empty array, when the enumeration is null or empty. Otherwise it
    // converts each URL to a Resource in the same order.
    ctClass.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String resourcePath) { Enumeration en = super.findResources(resourcePath); if (en == null || !en.hasMoreElements()) return null; URL[] urls = ResourceUtil.toURLs(en); Resource[] result = new Resource[urls.length]; for (int i = 0; i < urls.length; i++) {     result[i] = ResourceUtil.asResource(urls[i]); } return result;}", ctClass));
    
  
  }

  static Class classResourceSourceType;
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause((Throwable)e);
    }
  }


}
