/*
 * Rewrites a class loader's bytecode with Javassist so that it registers itself with the JavaRebel
 * integration, asks the integration for reloadable classes and replaced resources first, and puts
 * the rebel URLs in front of its class path. process imports packages so the injected source can
 * use short names, always adds ClassResourceSource, and adds ClassBytecodeProcessor only when the
 * class declares preDefinePlugins. It then patches constructors, dispose, class lookup, resource
 * lookup and getClassPath in that order. When plugins exist, a per-thread __monitor flag marks
 * calls inside _defineClass so the generated process method skips plugin transforms there. The
 * static Class fields cache the lookups made on first use.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class CompoundClassLoaderCBP extends JavassistClassBytecodeProcessor
{

  /**
   * The importPackage calls must run before any insertBefore, insertAfter or make, because the
   * Javassist compiler resolves short names such as IntegrationFactory, URL and Vector against the
   * pool's imports.
   */
  public void process( ClassPool cPool, ClassLoader cl, CtClass clazz ) throws Exception
  {
    cPool.importPackage( "java.util" );
    cPool.importPackage( "java.net" );
    cPool.importPackage( "org.zeroturnaround.javarebel" );
    cPool.importPackage( "org.zeroturnaround.javarebel.integration.util" );
    cPool.importPackage( "org.zeroturnaround.javarebel.support" );

    // The check uses getDeclaredField, so a preDefinePlugins field inherited from a superclass
    // does not turn on plugin processing.
    boolean cbpEnabled = hasField( clazz, "preDefinePlugins" );
    // The ternary fills the static cache on first use, and the CtClass is then fetched from the
    // pool by name.
    clazz.addInterface( cPool.get( ( classResourceSourceClass == null ? ( classResourceSourceClass = lookupClass( "org.zeroturnaround.javarebel.ClassResourceSource" ) ) : classResourceSourceClass ).getName() ) );
    if ( cbpEnabled )
    {
      clazz.addInterface( cPool.get( ( classBytecodeProcessorClass == null ? ( classBytecodeProcessorClass = lookupClass( "org.zeroturnaround.javarebel.ClassBytecodeProcessor" ) ) : classBytecodeProcessorClass ).getName() ) );
    }

    processCreation( cPool, clazz, cbpEnabled );
    processDisposing( clazz );
    processClassLoading( clazz );
    processResourceFinding( cPool, clazz );
    processMultipleResourceFinding( cPool, clazz );
    // Unlike the other steps, a missing getClassPath raises NotFoundException here, and it
    // propagates out of process.
    processClassPath( cPool, clazz );

    if ( cbpEnabled )
    {
      implementClassBytecodeProcessor( cPool, clazz );
    }
  }

  /**
   * Builds one source snippet and appends it to every constructor, where $0 is the new instance.
   * Each loader registers as a loader and as its own ClassResourceSource, and also as an
   * integration processor when preDefinePlugins exists.
   */
  private void processCreation( ClassPool cPool, CtClass clazz, boolean useIntegrationProcessor ) throws CannotCompileException
  {
    StringBuffer buf = new StringBuffer();
    buf.append( "IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);" );
    if ( useIntegrationProcessor )
    {
      buf.append( "IntegrationFactory.getInstance().addIntegrationProcessor($0, true);" );
    }

    // get rid of caches
    if ( hasField( clazz, "badResources" ) )
    {
      // The assignment runs after the original constructor body, so it overwrites whatever
      // collection the constructor stored in the field.
      buf.append( "badResources = new " + ( nopSetClass == null ? ( nopSetClass = lookupClass( "org.zeroturnaround.javarebel.integration.util.NopSet" ) ) : nopSetClass ).getName() + "();" );
    }
    if ( hasField( clazz, "resourceRequestCache" ) )
    {
      buf.append( "resourceRequestCache = new " + ( nopMapClass == null ? ( nopMapClass = lookupClass( "org.zeroturnaround.javarebel.integration.util.NopMap" ) ) : nopMapClass ).getName() + "();" );
    }

    CtConstructor[] cs = clazz.getConstructors();
    for ( int i = 0; i < cs.length; i++ )
    {
      // Plain insertAfter runs only on normal return, so a constructor that throws leaves the
      // instance unregistered.
      cs[i].insertAfter( buf.toString() );
    }
  }

  private void processDisposing( CtClass clazz ) throws CannotCompileException
  {
    try
    {
      CtMethod m = clazz.getDeclaredMethod( "dispose" );
      // Unregistration runs before the original dispose body. A class without dispose is logged
      // and patching continues.
      m.insertBefore( "IntegrationFactory.getInstance().unregisterClassLoader($0);" );
    }
    catch ( NotFoundException e )
    {
      LoggerFactory.getInstance().error( e );
    }
  }

  private void processClassLoading( CtClass clazz ) throws CannotCompileException
  {
    // check reloadable classes first
    try
    {
      // getMethod also finds an inherited findClass(String, boolean). The injected code returns an
      // already loaded class first, then a reloadable one. A ClassNotFoundException is rethrown
      // only when $2 is true; otherwise it falls through to the original body.
      CtMethod m = clazz.getMethod( "findClass", "(Ljava/lang/String;Z)Ljava/lang/Class;" );
      m.insertBefore(
        "{" +
        "  Class result = findLoadedClass($1);" +
        "  if (result != null)" +
        "    return result;" +
        "  try {" +
        "    result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
        "    if (result != null)" +
        "      return result;" +
        "  }" +
        "  catch (java.lang.ClassNotFoundException e) {" +
        "    if ($2)" +
        "      throw e;" +
        "  }" +
        "}" );
    }
    catch ( NotFoundException e )
    {
    }
    try
    {
      CtMethod m = clazz.getDeclaredMethod( "localFindClass" );
      // Unlike findClass, this variant always swallows ClassNotFoundException from the integration
      // and falls back to the original lookup. A missing method is ignored.
      m.insertBefore(
        "{" +
        "  Class result = findLoadedClass($1);" +
        "  if (result != null)" +
        "    return result;" +
        "  try {" +
        "    Class result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
        "    if (result != null)" +
        "      return result;" +
        "  }" +
        "  catch (java.lang.ClassNotFoundException e) {" +
        "  }" +
        "}" );
    }
    catch ( NotFoundException e )
    {
    }


    // Turns a binary name into a resource path, e.g. "a.b.C" becomes "a/b/C.class". It resolves
    // that path through findResource, which is itself patched below.
    clazz.addMethod( CtNewMethod.make(
      "public Resource getClassResource(String className) {" +
      "  return ResourceUtil.asResource(findResource(className.replace('.', '/') + \".class\"));" +
      "}", clazz ) );
  }

  private void processResourceFinding( ClassPool cPool, CtClass clazz ) throws CannotCompileException
  {
    try
    {
      CtClass[] params =
        new CtClass[] {
          cPool.get( ( stringClass == null ? ( stringClass = lookupClass( "java.lang.String" ) ) : stringClass ).getName() )
        };
      CtMethod m = clazz.getDeclaredMethod( "findResource", params );
      // META-INF/persistence.xml is always left to the original method. Any other name that the
      // integration reports as replaced returns the integration's URL and skips the original body.
      m.insertBefore(
        "{" +
        "  if (!\"META-INF/persistence.xml\".equals($1)) {" +
        "    Integration integration = IntegrationFactory.getInstance();" +
        "    if (integration.isResourceReplaced($0, $1))" +
        "      return integration.findResource($0, $1);" +
        "  }" +
        "}" );
    }
    catch ( NotFoundException e )
    {
      LoggerFactory.getInstance().error( e );
    }
    try
    {
      CtMethod m = clazz.getDeclaredMethod( "localGetResourceAsStream" );
      // A replaced resource is returned as a raw stream over the integration's URL. A class
      // without this method is left unchanged.
      m.insertBefore(
        "{" +
        "  Integration integration = IntegrationFactory.getInstance();" +
        "  if (integration.isResourceReplaced($0, $1)) {" +
        "    URL url = integration.findResource($0, $1);" +
        "    return ResourceUtil.asRawInputStream(url);" +
        "  }" +
        "}" );
    }
    catch ( NotFoundException e )
    {
    }

    // getLocalResource goes through the patched findResource, so it sees replaced resources too.
    clazz.addMethod( CtNewMethod.make(
      "public Resource getLocalResource(String name) {" +
      "  return ResourceUtil.asResource(findResource(name));" +
      "}", clazz ) );
  }

  private void processMultipleResourceFinding( ClassPool cPool, CtClass clazz ) throws CannotCompileException
  {
    try
    {
      // This first tries findResources(String, Vector), which fills the vector. On
      // NotFoundException it falls back to findResources(String), which returns an Enumeration.
      // The added getLocalResources matches whichever signature exists, and neither is added if
      // both are missing.
      CtClass[] params =
        new CtClass[] {
          cPool.get( ( stringClass == null ? ( stringClass = lookupClass( "java.lang.String" ) ) : stringClass ).getName() ), // name
          cPool.get( ( vectorClass == null ? ( vectorClass = lookupClass( "java.util.Vector" ) ) : vectorClass ).getName() ) // result
        };
      CtMethod m = clazz.getDeclaredMethod( "findResources", params );
      // Replaced resources are appended to the caller's vector $2, and the original body is
      // skipped by returning early.
      m.insertBefore(
        "{" +
        "  if (!\"META-INF/persistence.xml\".equals($1)) {" +
        "    Integration integration = IntegrationFactory.getInstance();" +
        "    if (integration.isResourceReplaced($0, $1)) {" +
        "      for (Enumeration en = integration.findResources($0, $1); en.hasMoreElements() ;)" +
        "        $2.add(en.nextElement());" +
        "      return;" +
        "    }" +
        "  }" +
        "}" );
      clazz.addMethod( CtNewMethod.make(
        "public Resource[] getLocalResources(String name) {" +
        "  Vector result = new Vector();" +
        "  findResources(name, result);" +
        "  return ResourceUtil.asResources(result);" +
        "}", clazz ) );
    }
    catch ( NotFoundException e )
    {
      try
      {
        CtClass[] params =
          new CtClass[] {
            cPool.get( ( stringClass == null ? ( stringClass = lookupClass( "java.lang.String" ) ) : stringClass ).getName() ) // name
          };
        CtMethod m = clazz.getDeclaredMethod( "findResources", params );
        m.insertBefore(
          "{" +
          "  if (!\"META-INF/persistence.xml\".equals($1)) {" +
          "    Integration integration = IntegrationFactory.getInstance();" +
          "    if (integration.isResourceReplaced($0, $1))" +
          "      return integration.findResources($0, $1);" +
          "  }" +
          "}" );
        clazz.addMethod( CtNewMethod.make(
          "public Resource[] getLocalResources(String name) {" +
          "  return ResourceUtil.asResources(findResources(name));" +
          "}", clazz ) );
      }
      catch ( NotFoundException e2 )
      {
      }
    }
  }

  private void processClassPath( ClassPool cPool, CtClass clazz ) throws CannotCompileException, NotFoundException
  {
    CtMethod m = clazz.getDeclaredMethod( "getClassPath" );
    // $_ holds the original return value. The rebel URLs from getRebelURLs(this, false) are turned
    // into a class path string and placed before it.
    m.insertAfter(
      "{" +
      "  Integration integration = IntegrationFactory.getInstance();" +
      "  URL[] urls = integration.getRebelURLs($0, false);" +
      "  String cp = ResourceUtil.toClassPath(urls);" +
      "  $_ = ResourceUtil.concatClassPath(cp, $_);" +
      "}" );
  }

  private void implementClassBytecodeProcessor( ClassPool cPool, CtClass clazz ) throws CannotCompileException, NotFoundException
  {
    CtClass threadLocalClass1 = cPool.get( ( threadLocalClass == null ? ( threadLocalClass = lookupClass( "java.lang.ThreadLocal" ) ) : threadLocalClass ).getName() );
    // Each loader instance gets its own ThreadLocal, created in the field initializer. A null
    // value means this thread is not inside _defineClass.
    CtField monitor = new CtField( threadLocalClass1, "__monitor", clazz );
    clazz.addField( monitor, "new " + ( threadLocalClass == null ? ( threadLocalClass = lookupClass( "java.lang.ThreadLocal" ) ) : threadLocalClass ).getName() + "()" );

    try
    {
      CtMethod m = clazz.getMethod( "findClass", "(Ljava/lang/String;Z)Ljava/lang/Class;" );
      // Clearing the flag at the start of a lookup stops a stale TRUE on this thread from
      // suppressing plugin transforms.
      m.insertBefore(
        "{" +
        "  __monitor.set(null);" +
        "}" );
    }
    catch ( NotFoundException e )
    {
    }
    try
    {
      CtMethod m = clazz.getDeclaredMethod( "localFindClass" );
      m.insertBefore(
        "{" +
        "  __monitor.set(null);" +
        "}" );
    }
    catch ( NotFoundException e )
    {
    }

    CtMethod m = clazz.getDeclaredMethod( "_defineClass" );
    m.insertBefore(
      "{" +
      "  __monitor.set(Boolean.TRUE);" +
      "}" );
    // Passing true runs the reset as a finally block, so the flag is cleared even when
    // _defineClass throws. A missing _defineClass raises NotFoundException out of process.
    m.insertAfter(
      "{" +
      "  __monitor.set(null);" +
      "}", true );

    // This transforms the bytes only when the request targets this loader, at least one plugin is
    // registered and the thread is not inside _defineClass. The plugins run in list order, each
    // taking the previous one's output and a CodeSource with null location and certificates.
    // Otherwise the bytes are returned unchanged.
    clazz.addMethod( CtNewMethod.make(
      "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {" +
      "  if (cl == $0 && $0.preDefinePlugins.size() > 0 && __monitor.get() == null) {" +
      "    java.security.CodeSource cs = new java.security.CodeSource(null, (java.security.cert.Certificate[]) null);" +
      "    for (int j = 0; j < $0.preDefinePlugins.size(); ++j) {" +
      "      com.ibm.websphere.classloader.ClassLoaderInstancePreDefinePlugin plugin =" +
      "        (com.ibm.websphere.classloader.ClassLoaderInstancePreDefinePlugin) $0.preDefinePlugins.get(j);" +
      "      bytecode = plugin.transformClass(classname, bytecode, cs, $0);" +
      "    }" +
      "  }" +
      "  return bytecode;" +
      "}", clazz ) );
  }

  /**
   * This checks only fields declared on this class, not inherited ones.
   */
  private boolean hasField( CtClass clazz, String fieldName )
  {
    try
    {
      clazz.getDeclaredField( fieldName );
      return true;
    }
    catch ( NotFoundException e )
    {
    }
    return false;
  }

  /**
   * These caches start null and are filled by the lazy ternaries through lookupClass.
   */
  static Class classResourceSourceClass;
  static Class classBytecodeProcessorClass;
  static Class nopSetClass;
  static Class nopMapClass;
  static Class stringClass;
  static Class vectorClass;
  static Class threadLocalClass;

  /**
   * This resolves the name with Class.forName and rethrows a missing class as
   * NoClassDefFoundError, keeping the original exception as its cause.
   */
  static Class lookupClass( String clazz )
  {
    try
    {
      return Class.forName( clazz );
    }
    catch ( ClassNotFoundException e )
    {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause( e );
    }
  }
}
