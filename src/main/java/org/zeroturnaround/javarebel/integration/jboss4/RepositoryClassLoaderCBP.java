/*
 * Rewrites a repository class loader so that the integration takes part in its lifecycle, resource
 * lookup, class lookup and bytecode translation. process first adds ClassResourceSource and
 * constructor registration, then overrides findResource and prefixes findResourcesLocally. It then
 * makes findClass consult the integration, and moves translator work out of findClass into an
 * added process method. Last, it hooks addURL, unregister and addToResourceBlackList when they
 * exist. The package imports at the start let the generated source use short names such as
 * IntegrationFactory, URL and Resource. Those imports must be made before any source string is
 * compiled.
 */
package org.zeroturnaround.javarebel.integration.jboss4;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class RepositoryClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    pool.importPackage("java.util");
    pool.importPackage("java.net");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.support");
    pool.importPackage("org.jboss.classloader.plugins");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");

    // The interface is implemented by the getClassResource, getLocalResource and getLocalResources
    // methods that processResources adds. The constructor code casts $0 to ClassResourceSource,
    // which relies on this interface.
    cc.addInterface(pool.get(ClassResourceSource.class.getName()));

    CtConstructor[] cs = cc.getConstructors();
    for (int i = 0; i < cs.length; i++) {
      // The check uses the runtime class name, so instances of that cache subclass are skipped
      // even though they run the same constructors. Every other instance registers itself once
      // construction finishes.
      cs[i].insertAfter("if (!\"org.jboss.mx.loading.HeirarchicalLoaderRepository3$CacheClassLoader\".equals(getClass().getName())) " +
          " IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);");
    }

    processResources(cc);
    
    processFindClass(cc);
    
    processBytecodeProcessors(pool, cc);

    try {
      // After a URL is added, the integration is asked to reinitialize this loader. A class
      // without addURL is left as is.
      cc.getDeclaredMethod("addURL").insertAfter("{  " +
              " IntegrationFactory.getInstance().reinitializeClassLoader($0);}");
    } catch (NotFoundException e) {
      //Ignore if the method is not present
    }
    
    try {
      // The integration drops this loader before the original unregister logic runs.
      cc.getDeclaredMethod("unregister").insertBefore("{  " +
              " IntegrationFactory.getInstance().unregisterClassLoader($0);}");
    } catch (NotFoundException e) {
      //Ignore if the method is not present
    }
    
    try {
      // The original blacklisting body is reached only for names the integration reports as
      // replaced. Every other name returns at once and is never blacklisted.
      cc.getDeclaredMethod("addToResourceBlackList", pool.get(new String[] {String.class.getName()})).insertBefore("{ " + 
          "   if (!IntegrationFactory.getInstance().isResourceReplaced($0, $1)) " +
          "   return;} ");
    } catch (NotFoundException e) {
      //Ignore if the method is not present
    }    
  }


  /**
   * findResource is added as a new method that defers to super when the integration has no
   * replacement. Because of this, getClassResource and getLocalResource see replaced resources
   * first.
   */
  private void processResources(CtClass cc) throws CannotCompileException, NotFoundException {
    // Override resource lookup methods
    cc.addMethod(CtNewMethod.make("protected URL findResource(String name) {" + '\n' +
            "      Integration integration = IntegrationFactory.getInstance();" +
            "      if (integration.isResourceReplaced($0, name))" +
            "        return integration.findResource($0, name);" +
            "    return super.findResource(name);" +
            "}", cc));
    
    // No NotFoundException is caught here, so a loader without findResourcesLocally makes the
    // whole process call fail.
    CtMethod findResourcesLocally = cc.getDeclaredMethod("findResourcesLocally");
    findResourcesLocally.insertBefore("{" +
            "      Integration integration = IntegrationFactory.getInstance();" +
            "      if (integration.isResourceReplaced($0, $1))" +
            "        return integration.findResources($0, $1);\n}");


    // A class name such as "a.b.C" becomes "a/b/C.class" before lookup. A missing resource yields
    // null rather than an exception.
    cc.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {" +
            " final String resourcePath = className.replace('.', '/') + \".class\";" +
            " URL url = findResource(resourcePath);" +
            " if (url == null) return null;\n return ResourceUtil.asResource(url);" +
            "}", cc));
      
    cc.addMethod(CtNewMethod.make("public Resource getLocalResource(String resourcePath) {" +
            " URL url = findResource(resourcePath);" +
            " if (url == null) return null;\n return ResourceUtil.asResource(url);" +
            "}", cc));
    
    // Because findResourcesLocally was prefixed above, this also returns replaced resources. The
    // result array has one Resource per URL, in the same order.
    cc.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String resourcePath) {" +
            " URL[] urls = ResourceUtil.toURLs(findResourcesLocally(resourcePath));\n" +
            " Resource[] result = new Resource[urls.length];\n" + 
            "    for (int i = 0; i < urls.length; i++) {\n" + 
            "      result[i] = ResourceUtil.asResource(urls[i]);\n" +
            "    }\n" + 
            "    return result;\n" +
            "}", cc));
  }

  private void processFindClass(CtClass cc) throws CannotCompileException, NotFoundException {
    CtMethod m = cc.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    // An already loaded class is returned first, then any class the integration can reload. Only
    // when both are null does the original findClass body run.
    m.insertBefore("{" + 
    "      Class result =" + 
    "        findLoadedClass($1);" + 
    "      if (result != null)" + 
    "        return result;" + 
    "      result = " +
    "        org.zeroturnaround.javarebel.IntegrationFactory.getInstance()" + 
    "          .findReloadableClass($0, $1);" + 
    "      if (result != null)" + 
    "        return result;" + 
    "}");

  }

  private void processBytecodeProcessors(ClassPool pool, CtClass cc) throws CannotCompileException, NotFoundException {
    pool.importPackage("java.security");
    pool.importPackage("org.jboss.util.loading");
    
    // Implementing ClassBytecodeProcessor lets each instance be passed to addIntegrationProcessor
    // and receive the process callback added below.
    cc.addInterface(pool.get(ClassBytecodeProcessor.class.getName()));     

    CtConstructor[] cs = cc.getConstructors();
    for (int i = 0; i < cs.length; i++) {
      cs[i].insertAfter("IntegrationFactory.getInstance().addIntegrationProcessor($0, false);");
    }

    //findClass sees no translator; translation is done in process() instead
    CtMethod fc = cc.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;");      
    // Any call named getTranslator inside findClass yields null, whatever its receiver is.
    fc.instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {        
        if ("getTranslator".equals(m.getMethodName())) {
          m.replace("{  $_ = null;}");
        }
      }
    });

    // Bytecode for other loaders is returned unchanged. For this loader, a name like "a/b/C"
    // becomes "a.b.C" before the URL and protection domain are looked up. A null result from
    // transform keeps the original bytes.
    cc.addMethod(CtNewMethod.make("public byte[] process(ClassLoader cl, String classname, byte[] bytecode) { " +
         " if ($0 != cl) { " +
         "   return bytecode; " +
         " }" +      
         " Translator translator = this.repository.getTranslator();" +
         " if (translator != null) {" + 
         "   classname = classname.replace('/', '.');" + 
         "   URL classUrl = getClassURL(classname);" +
         "   URL codeSourceUrl = getCodeSourceURL(classname, classUrl);" +
         "   ProtectionDomain pd = getProtectionDomain(codeSourceUrl);" +         
         "   byte[] newBytes = translator.transform(this, classname, null, pd, bytecode);" +
         "   if (newBytes != null)" +
         "      bytecode = newBytes;" +
         "}" +
         " return bytecode;" +
      "}", cc));

  }
  

}
