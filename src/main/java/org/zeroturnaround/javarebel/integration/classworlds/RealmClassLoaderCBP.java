/*
 * Uses Javassist to rewrite a realm class loader. Besides adding ClassResourceSource and
 * registering every constructed instance, it keeps the integration in step with the loader. After
 * addConstituent it reinitializes the registration so that newly added locations are seen. Before
 * loadClassDirect it first returns an already loaded class, then one found by findReloadableClass.
 * Only when both are null does it fall through to the original body. Processing throws if either
 * method is not declared on the class.
 */
package org.zeroturnaround.javarebel.integration.classworlds;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class RealmClassLoaderCBP extends JavassistClassBytecodeProcessor {

  
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {

    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        
    // Adds the interface before the constructors are edited, so the instance that gets registered
    // implements it.
    implementClassResourceSource(cp, ctClass);

    CtConstructor[] ctors = ctClass.getConstructors();
    for (int i = 0; i < ctors.length; i++) {
      ctors[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);");
    }

    //after constituent add
    CtMethod addConstituent = ctClass.getDeclaredMethod("addConstituent");
    // Runs after each addConstituent call. Reinitializing drops cached resources once locations
    // are added to an already registered loader.
    addConstituent.insertAfter("{" + 
                                                    "  IntegrationFactory.getInstance().reinitializeClassLoader($0);" + 

  "}");

  
    CtMethod loadClassDirect = ctClass.getDeclaredMethod("loadClassDirect");
    // Locks the loader ($0) so the loaded-class check and the reloadable lookup for name $1 do not
    // interleave with other code that locks it. For example, a class that is already defined
    // returns from findLoadedClass without consulting the integration.
    loadClassDirect.insertBefore("{ synchronized ($0) {" + 
                                                      "    Class result =" + 
                                                      "      findLoadedClass($1);" + 
                                                      "    if (result != null)" + 
                                                      "      return result;" + 
                                                      "    result =" + 
                                                      "       IntegrationFactory.getInstance().findReloadableClass($0, $1);" + 
                                                      "    if (result != null)" + 
                                                      "      return result;" + 
  "}}");

  
  }

  /**
   * Adds the same three methods as the classworlds realm processor. Here the local lookups use
   * this class's own findResource and findResourcesDirect rather than super.
   */
  private void implementClassResourceSource(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get((classResourceSourceType == null ? (classResourceSourceType = classForName("org.zeroturnaround.javarebel.ClassResourceSource")) : classResourceSourceType).getName()));
    ctClass.addMethod(CtNewMethod.make("public Resource getClassResource(String className) { return ResourceUtil.getClassResource(this, className);}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Resource getLocalResource(String resourcePath) { URL url = findResource(resourcePath); if (url == null) return null;\n return ResourceUtil.asResource(url);}", ctClass));
    // Returns null for a null or empty enumeration; otherwise it returns one Resource per URL, in
    // order.
    ctClass.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String resourcePath) { Enumeration en = findResourcesDirect(resourcePath); if (en == null || !en.hasMoreElements()) return null; URL[] urls = ResourceUtil.toURLs(en); Resource[] result = new Resource[urls.length]; for (int i = 0; i < urls.length; i++) {     result[i] = ResourceUtil.asResource(urls[i]); } return result;}", ctClass));
    
  }

  static Class classResourceSourceType;
  /**
   * Throws NoClassDefFoundError with the ClassNotFoundException as its cause, so callers handle no
   * checked exception.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause((Throwable)e);
    }
  }


}
