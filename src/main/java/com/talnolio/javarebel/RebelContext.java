/*
 * Per-class-loader runtime that instruments, loads and reloads managed classes.
 * processReloadableClass transforms the bytes and registers a ReloadableClass under the interned
 * name in classManagers. Lookups, reload checks, listeners, defineClass, refreshClasses and dump
 * all work through that map. The loader is held weakly, so the runtime counts as destroyed once
 * the loader is collected or destroy is called. registerRename records renamed classes, and
 * mapName resolves them to their seeded class path.
 */
package com.talnolio.javarebel;

import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ReloadCheckListener;
import org.zeroturnaround.javarebel.Resource;

public class RebelContext implements LoaderDescriptor, NameMapper {
  public static final RebelRuntimeException NO_SUCH_METHOD = new RebelRuntimeException();
  /**
   * Maps interned class names to ReloadableClass; any code that iterates locks the map itself, as
   * refreshClasses, dump and destroyClassManagers do.
   */
  private final Map classManagers = Collections.synchronizedMap(new HashMap());
  /**
   * Maps a declared class name to the ClassInfo it was renamed under; mapName reads it.
   */
  private final Map renamedClasses = Collections.synchronizedMap(new HashMap());
  private final RebelResourceLoader classSource;
  private final String locatorName;
  /**
   * Weak, so this runtime does not keep its class loader alive.
   */
  private final WeakReference loaderRef;
  private final String runtimeName;
  public static final PermissionCollection permissions;
  static {
    AllPermission p = new AllPermission();
    permissions = p.newPermissionCollection();
    permissions.add(p);
  }
  private volatile boolean destroyed = false;
  
  public RebelContext(ClassLoader loader, ClassResourceSource source) {
    // Suffixed with this object's hash code: for example, hash 12345 gives a name ending in
    // "RebelLocator$$12345", which getName returns.
    this.locatorName = new StringBuffer().append("com/talnolio/javarebel/gen/RebelLocator$$").append(this.hashCode()).toString();
    this.loaderRef = new WeakReference(loader);
    this.runtimeName = AgentLocation.identityToString(loader);
    if (RebelLog.isEnabled())
      RebelLog.log(new StringBuffer().append("Rebel runtime under '").append(this.getName2()).append("' created.").toString());
    // Built last because it receives this runtime.
    this.classSource = new RebelResourceLoader(this, source);
  }
  
  public boolean hasClassManager(Class clazz) {
    return this.getClassInfo2(clazz) != null;
  }
  
  public boolean hasClassManagerNamed(String className) {
    return getClassInfoNamed(className) != null;
  }
  
  public ClassInfo getClassInfo2(Class type) {
    // getClassInfoNamed turns slashes back into dots before the lookup, so it accepts either form.
    return getClassInfoNamed(type.getName().replace('.', '/'));
  }
  
  public ClassInfo getClassInfoNamed(String className) {
    ReloadableClass mgr = this.getClassManager(className.replace('/', '.'));
    // Null when no manager is registered for the name.
    return mgr == null ? null : mgr.getClassInfo();
  }
  
  public String getName2() {
    return this.runtimeName;
  }

  public ClassLoader getClassLoader() {
    return (ClassLoader) loaderRef.get();
  }
  
  public RebelResourceLoader getClassSource() {
    return classSource;
  }
  
  public Resource getResource(String resourceName) {
    // A registered class serves its own resource; any other name is searched in the class source.
    ReloadableClass mgr = getClassManager(resourceName);
    
    if (mgr != null)
      return mgr.getResource();
    
    return classSource.searchClassResource(resourceName);
  }
  
  public ReloadableClass getClassManager(String className) {
    return (ReloadableClass)this.classManagers.get(NameHash.intern(className));
  }
  
  public boolean reloadIfModified(Class clazz) {
    return reloadIfModified(clazz.getName());
  }
  
  /**
   * Returns false once destroyed; otherwise a modified class is reloaded and true is returned.
   */
  public boolean reloadIfModified(String className) {
    if (isDestroyed()) {
      return false;
    } else {
      ReloadableClass mgr = getClassManager(className);
      if (mgr.checkModified()) {
        reloadClass(className);
        return true;
      } else {
        return false;
      }
    }
  }
  
  public void setReloadCheckListener3(Class clazz, ReloadCheckListener reloadedListener) {
    setReloadCheckListener2(clazz.getName(), reloadedListener);
  }
  
  public void setReloadCheckListener2(String className, ReloadCheckListener reloadedListener) {
    if (isDestroyed()) {
      return;
    } else {
      getClassManager(className).setReloadCheckListener(reloadedListener);
    }
  }
  
  /**
   * Used by dependency tracking: a class whose super class or interfaces changed is reloaded on its
   * next check.
   */
  public void markModified(ClassInfo classInfo) {
    // A class without a manager is ignored.
    ReloadableClass mgr = getClassManager(classInfo.getDeclaredClass().getClassName());
    if (mgr != null)
      mgr.markModified();
  }

  public void reloadClass(String clazz) {
    getClassManager(clazz).reloadClass();
  }
  
  public Class defineProxyClass(String name, Resource resource, ProtectionDomain protectionDomain) throws ClassNotFoundException {
    StopWatchFactory tw = StopWatchFactory.start2("loadProxy");
    try {
      byte[] bytecodes = resource.getBytes();
      
      // Without a domain, one is built from the resource URL with no certificates and full
      // permissions.
      if (protectionDomain == null)
        protectionDomain = new ProtectionDomain(new CodeSource(resource.toURL(), (Certificate[]) null), permissions);
  
      Class result = BytecodeTransformer.defineRebelClass2(getClassLoader(), name, bytecodes, protectionDomain);
      
      SDKReloaderImpl.fireLoadListeners(result);
      
      return result;
    } finally {
      if (tw != null) tw.stop();
    }
  }
  
  public Class loadRenamedClass(String name, Resource classResource) throws ClassNotFoundException {
    StopWatchFactory tw = StopWatchFactory.start2("loadRenamed");
    try {
      byte[] bytecode = classResource.getBytes();
      
      // A renamed class always gets a fresh full-permission domain, and its bytes pass through
      // RuntimeVisitorFactory before being defined.
      ProtectionDomain protectionDomain = new ProtectionDomain(new CodeSource(classResource.toURL(), (Certificate[]) null), permissions);
      byte[] newbytes = BytecodeTransformer.transformClassFlagged(bytecode, new RuntimeVisitorFactory(this));
  
      return BytecodeTransformer.defineRebelClass2(getClassLoader(), name, newbytes, protectionDomain);
    } finally {
      if (tw != null) tw.stop();
    }
  }
  
  public Class loadReloadableClass(String name)  throws ClassNotFoundException {
    StopWatchFactory tw = StopWatchFactory.start2("loadReloadableClass");
    
    try {
      try {
        if (RebelLog.isTraceEnabled())
          RebelLog.trace(new StringBuffer().append(this.getName2()).append(" searching for class '").append(name).append("'.").toString());
        // A null strategy means this runtime does not handle the name, so null is returned instead
        // of throwing.
        LoadStrategy loadStrategy = LoadStrategyFactory.create(this, name);
        if (loadStrategy != null)
          return loadStrategy.load(this);
        if (RebelLog.isTraceEnabled())
          RebelLog.trace(new StringBuffer().append("Class '").append(name).append("' not found in classloader '").append(this.getName2()).append("'.").toString());
        return null;
      } catch (ClassNotFoundException e) {
        if (RebelLog.isTraceEnabled())
          RebelLog.trace(new StringBuffer().append("Class '").append(name).append("' not found in classloader '").append(this.getName2()).append("'.").toString());
        throw e;
      } catch (NoClassDefFoundError err) {
        throw err;
      } catch (ClassLoadFailure failure) {
        // A failure carrying a ClassNotFoundException logs and rethrows that cause; without a
        // cause, a new exception keeps the failure's message.
        ClassNotFoundException cnfe = (ClassNotFoundException) failure.getCause();
        if (cnfe == null) {
          throw new ClassNotFoundException(failure.getMessage());
        } else {
          RebelLog.error(cnfe);
          throw cnfe;
        }
      } catch (Throwable t) {
        // Any other throwable goes through AgentLocation.rethrow, and its result is thrown.
        throw AgentLocation.rethrow(t);
      } 
    } finally {
      // Pending reload listeners fire on every exit, including when loading throws.
      SDKReloaderImpl.firePendingReloadListeners();
      if (tw != null) tw.stop();
    }
  }

  public byte[] processReloadableClass(final String name, final byte[] oldClass) {
    StopWatchFactory tw = StopWatchFactory.start2("processReloadableClass");

    try {
      Resource classResource = null;
      try {
        // A ClassLoadFailure here is handled as a missing resource.
        classResource = getResource(name);
      } catch (ClassLoadFailure classLoadFailure) {
        // without a resource the class is returned unchanged below
      }
      // A class with no resource stays unmanaged and its bytes are returned unchanged.
      if (classResource == null) {
        return oldClass;
      }
      
      // Adds the input size to StopWatchFactory.sampleE.
      StopWatchFactory.sampleE += oldClass.length;
      StopWatchFactory tw2 = StopWatchFactory.start2("transformProxyClass");
      
      ClassInfoCollector collector = new ClassInfoCollector(this);  
      byte[] result;
      try {
        // The collector is filled during this transform, so collector.classInfo is read only after
        // it returns. A failure caught below during the transform returns the original bytes
        // before any manager is registered.
        result = BytecodeTransformer.transformManagedClass(oldClass, new InstrumentingFactory(this, name, collector), name, getClassLoader());
        ReloadableClass newMgr = new ReloadableClass(this, name, classResource, collector.classInfo);
        classManagers.put(NameHash.intern(name), newMgr);
        
        if (!name.endsWith("package-info"))
          newMgr.defineAccessorInterfaceClass();
        
      } catch (ClassMismatchException e) {
        // Each failure is logged and the original bytes are returned, so the class still loads,
        // uninstrumented.
        RebelLog.log(new StringBuffer().append(this.getName2()).append(" skipped instrumenting class '").append(name).append("' (wrong name: ").append(e.getResourceName()).append(")").toString());
        return oldClass;
      } catch (ClassLoadFailure classLoadFailure) {
        ClassNotFoundException ctx = (ClassNotFoundException) classLoadFailure.getCause();
        RebelLog.log(new StringBuffer().append(this.getName2()).append(" skipped instrumenting class '").append(name).append("' (class not found: ").append(ctx != null ? ctx.getMessage() : "").append(")").toString());
        RebelLog.error(classLoadFailure);
        return oldClass;
      } catch (DependencyRuntimeException dre) {
        NoClassDefFoundError ctx = (NoClassDefFoundError) dre.getCause();
        RebelLog.log(new StringBuffer().append(this.getName2()).append(" skipped instrumenting class '").append(name).append("' (class not found: ").append(ctx != null ? ctx.getMessage() : "").append(")").toString());
        RebelLog.error(dre);
        return oldClass;
      } finally {
        if (tw2 != null) tw2.stop();
      }
      
      if (RebelLog.isEnabled()) {
        RebelLog.log(new StringBuffer().append(this.getName2()).append(" instrumented class '").append(name).append("' from '").append(classResource).append("'.").toString());
        if (RebelLog.isTraceEnabled() && collector.classInfo != null)
          RebelLog.trace(collector.classInfo.getInitialClass().toString());
      }
              
      return result;
    } finally {
      if (tw != null) tw.stop();
    }
  }
  
  /**
   * Returns null once destroyed. The new bytes are stored as a class resource. An unmanaged name
   * is defined as a fresh proxy class. A managed one switches to the new resource unless it
   * already has a BytecodeResource, and is then reloaded and its declared class loaded.
   */
  public Class defineClass(String name, byte[] result, ProtectionDomain protectionDomain) {
    if (isDestroyed()) {
      return null;
    } else {
      ReloadableClass mgr;
      // Locks the class loader, as refreshClasses and dump also do, so resource changes do not
      // overlap with them.
      synchronized (getClassLoader()) {
        Resource newResource = classSource.addClassResource(name, result);
        RebelLog.log(new StringBuffer().append(this.getName2()).append(" defined class '").append(name).append("'").toString());
        if (RebelState.isActive())
          RebelLog.error(new IllegalStateException("Reflection monitor is active"));
        
        try {
          mgr = getClassManager(name);
          if (mgr == null) {
            return defineProxyClass(name, newResource, protectionDomain);
          }
          if (!(mgr.getResource() instanceof BytecodeResource)) {
            mgr.setClassResource(newResource);
            RebelLog.log(new StringBuffer().append(this.getName2()).append(" changed class resource for class '").append(name).append("'").toString());
          }
        } catch (ClassNotFoundException e) {
          // Wraps the checked exception in a RuntimeException that names the class.
          throw new RuntimeException(new StringBuffer().append("Could not (re)define class '").append(name).append("'").toString(), e);
        }
      }

      // Reloading runs after the loader lock is released.
      reloadClass(name);
      return getClassManager(name).getClassInfo().loadDeclaredClass();
    }
  }
  
  /**
   * Compares each managed class's resource with what the class source now returns. A missing
   * resource is only reported. A newer lastModified swaps in the new resource: 2000 against 1000
   * updates it, while equal times change nothing.
   */
  public void refreshClasses() {
    synchronized (getClassLoader()) {
      synchronized (classManagers) {
      for (Iterator it = classManagers.values().iterator(); it.hasNext();) {
        ReloadableClass mgr = (ReloadableClass) it.next();
        String clazz = mgr.getClassInfo().getDeclaredClass().getClassName();
        Resource oldResource = mgr.getResource();
        Resource newResource = classSource.getResource2(clazz);
        if (newResource == null) {
          RebelLog.echoPrefix(new StringBuffer().append("Class '").append(clazz).append("' was removed.").toString());
        } else if (newResource.lastModified() > oldResource.lastModified()) {
          RebelLog.echoPrefix(new StringBuffer().append("Class '").append(clazz).append("' was updated.").toString());
          mgr.setClassResource(newResource);
        }
      }
      }
    }
  }
  
  public void dump(PrintWriter w) {
    synchronized (getClassLoader()) {
      Map items;
      synchronized (classManagers) {
        // Copied under the map lock into a TreeMap, so managers are dumped in key order without
        // holding classManagers during output.
        items = new TreeMap(classManagers);
      }
      
      for (Iterator it = items.values().iterator(); it.hasNext(); ) {
        ReloadableClass mgr = (ReloadableClass) it.next();
        mgr.dump(w);
      }
    }
  }
  
  /**
   * The flag is set first, so isDestroyed reports true while listeners and manager teardown run.
   */
  public void destroy() {
    this.destroyed = true;
    RebelLog.log(new StringBuffer().append("Rebel runtime '").append(this.runtimeName).append("' destroyed.").toString());
    SDKIntegrationImpl.runDestructionListeners(this.getClassLoader());
    if (ConfigChecks.isEnabled())
      ClassLoaderRegistry2.unregisterClassLoader(classSource);
    this.destroyClassManagers();
  }
  
  private void destroyClassManagers() {
    ClassLoader loader = this.getClassLoader();
    // When the loader is gone, the map serves as the outer lock, which keeps the loader-then-map
    // lock order used elsewhere.
    synchronized (loader != null ? (Object) loader : this.classManagers) {
      synchronized (this.classManagers) {
      for (Iterator it = this.classManagers.values().iterator(); it.hasNext();) {
        ((ReloadableClass)it.next()).destroy();
      }
      }
    }
  }
  
  public boolean isDestroyed() {
    // Also true once the weakly held loader has been collected.
    return destroyed || getClassLoader() == null;
  }
  
  public String getName() {
    return locatorName;
  }
  
  /**
   * For a name containing "$$R$", the ClassInfo of the part before it is used; for example,
   * "Foo$$R$2" goes back to "Foo". Its seed is reset, and it is stored under its declared name.
   */
  public void registerRename(ClassInfo mgr) {
    String originalName = mgr.getDeclaredClass().name;
    int idx = originalName.indexOf("$$R$");
    
    if (idx != -1)
      mgr = getClassInfoNamed(originalName.substring(0, idx));
    
    mgr.resetClassSeed();
    
    renamedClasses.put(mgr.getDeclaredClass().name, mgr);
    RebelLog.echoPrefix(new StringBuffer().append("Renamed class '").append(mgr.getDeclaredClass().getClassName()).append("' to '").append(mgr.getSeededClassName()).append("' because super class or implemented interfaces were changed.").toString());
  }

  /**
   * Returns null for a name that was never renamed; otherwise returns the seeded class path from
   * the stored ClassInfo.
   */
  public String mapName(String name) {
    ClassInfo classInfo = (ClassInfo) renamedClasses.get(name);
    
    if (classInfo == null)
      return null;
    else
      return classInfo.getSeededClassPath();
  }
}
