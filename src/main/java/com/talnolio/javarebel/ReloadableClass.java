/*
 * Tracks one managed class from one loader: it notices changes to the class's resource, rebuilds
 * class info, and brings the loaded class up to date. Change detection compares timestamps, taken
 * either from file-system events through currentModified when a watch exists, or from polling
 * resource.lastModified. checkModified does this at most once per HeartbeatThread tick, while
 * checkReload checks directly. reloadClass resets and rebuilds classInfo, then, unless a
 * redefinition is active, redefines the proxy, updates the accessor and reinitializes as needed,
 * and fires reload listeners. While a redefinition is active, partiallyReloaded defers the rest to
 * a later call. Instances also hold references to one another, through which enableReloadChecks
 * spreads.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;

import org.zeroturnaround.javarebel.ReloadCheckListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Java class loaded from a certain classloader.
 * <p/>
 * Keeps track of one concrete implementation of a class, which
 * can also be reloaded.
 *
 */
public class ReloadableClass {

  final RebelContext rebel;
  private final String publicClassName;
  /**
   * Volatile because setClassResource may swap it while the watcher thread reads its timestamp.
   */
  volatile Resource resource;
  final ClassInfo classInfo;
  /**
   * True when the product asks for polling or the resource is not a ManagedResource. It gives the
   * initial isReloadCheckEnabled and the default mode for redefineProxy.
   */
  private final boolean pollChanges;

  /** Links to other classes that might also need reloading. */
  private Collection references; //<ReloadableClass>

  /**
   * Starts at the current global tick, so checkModified does nothing until HeartbeatThread.counter
   * changes.
   */
  private volatile int counter = HeartbeatThread.counter;
  /**
   * Last timestamp treated as seen; a change is reported only when a new reading differs from it.
   */
  private volatile long previousModified;
  /**
   * Turned on by redefineProxy, getHotSwapBytes and enableReloadChecks; while false, checkModified
   * reports nothing.
   */
  private volatile boolean isReloadCheckEnabled;

  // if class was redefined, but has not been brought to a consistent state yet
  private volatile boolean partiallyReloaded;

  private volatile ReloadCheckListener reloadCheckListener;

  /**
   * Written by FileChangeListener on the watcher's thread. It stays 0 until the first event and
   * returns to 0 after a deletion; both states mean no change.
   */
  volatile long currentModified;

  private FileListener fsListener;
  /**
   * A non-null key switches isModified from polling to event mode.
   */
  private WatchHandle fsWatchKey;

  /** Detect circularities while loading managed classes. */
  private ThreadLocal managedClassCircularity = new CircularityTracker(this);

  public ReloadableClass(RebelContext rebel, String publicClassName, Resource resource, ClassInfo classInfo) {
    this.rebel = rebel;
    this.publicClassName = publicClassName;
    this.resource = resource;
    // Baseline timestamp, so the first poll does not report an unchanged class as modified.
    this.previousModified = resource.lastModified();
    this.classInfo = classInfo;
    this.pollChanges = ProductInfo.shouldPollClassChanges() || !(resource instanceof ManagedResource);
    this.isReloadCheckEnabled = pollChanges;
    ClassRegistry.registerResourceContext(this);

    // Without JNotify, fsWatchKey stays null and changes are found by polling.
    if (ProductInfo.isJNotifyAvailable())
      initFilesystemEvents();
  }

  public void destroy() {
    if (ProductInfo.isJNotifyAvailable()) {
      // Stops the file events set up in the constructor.
      FileWatcher.unwatch(fsWatchKey);
      fsListener = null;
    }
  }

  private void initFilesystemEvents() {
    URL rootURL = resource.toURL();
    if (rootURL == null)
      return;
    // For a class inside a jar, the jar file itself is watched.
    if (ResourceUtils.isJarURL(rootURL))
      rootURL = ResourceUtils.extractJarFileURL(rootURL);

    File rootFile = ResourceUtils.getFile(rootURL);
    // When the root does not exist, no watch is made and this instance falls back to polling.
    if (!rootFile.exists())
      return;

    fsListener = new FileChangeListener(this);
    fsWatchKey = FileWatcher.watch(rootFile, fsListener);
  }

  public Resource getResource() {
    return resource;
  }

  public void setClassResource(Resource resource) {
    this.resource = resource;
  }

  public void setReloadCheckListener(ReloadCheckListener listener) {
    this.reloadCheckListener = listener;
  }

  public ClassInfo getClassInfo() {
    return classInfo;
  }

  public synchronized void addReference(ReloadableClass rc) {
    // Self-references are dropped, so a class never lists itself as a reference.
    if (rc == this) {
      return;
    }

    if (references == null) {
      references = WeakUtil.createWeakHashSet();
    }
    references.add(rc);

    RebelLog.log("Added reference to '" + publicClassName + "': '" + rc.publicClassName + "'.");
  }

  private synchronized Collection getReferences() {
    if (references == null) {
      return null;
    }
    // Returns a copy taken under the lock, so callers iterate without holding the monitor while
    // references change.
    return new ArrayList(references);
  }

  public void dump(PrintWriter out) {
    out.println();
    out.print("Name: ");
    out.println(publicClassName);
    out.print("URL: ");
    out.println(resource.toURL());

    Collection refs = getReferences();
    if (refs != null) {
      out.print("Referenced by: ");
      for (Iterator i = refs.iterator(); i.hasNext();) {
        ReloadableClass rc = (ReloadableClass)i.next();
        out.print(rc.publicClassName);
        if (i.hasNext()) {
          out.print(", ");
        }
      }
      out.println();
    }

    if (reloadCheckListener != null) {
      out.print("ReloadCheckListener: ");
      out.println(reloadCheckListener);
    }

    // Lists listeners registered for the currently loaded declared class.
    Collection rListeners = SDKReloaderImpl.getReloadListenersForDebug(classInfo.loadDeclaredClass());
    if(rListeners != null) {
        out.print("ReloadListeners: ");
        for (Iterator i = rListeners.iterator(); i.hasNext();) {
            Object reloadListener = (Object)i.next();
            out.print(AgentLocation.dumpToString(reloadListener));
            if (i.hasNext()) {
                out.print(", ");
            }
        }
        out.println();
    }
  }

  @SuppressWarnings({"FieldRepeatedlyAccessedInMethod"})
  private boolean isModified() {
    // Global switches can veto a change report before any timestamp is read.
    if ((DefaultVersion.flags & 2) != 0 && !ConfigChecks.forceEnabled)
      return false;

    if ((DefaultVersion.flags & 4) != 0 && !ReloadState.isReady()) return false;
    if (!DefaultVersion.reloadEnabled) return false;


    // The listener runs before each timestamp comparison; precheck swallows its failures.
    if (reloadCheckListener != null) precheck();

    if (fsWatchKey != null) {
      // Event mode: no event yet, or a deletion, means no change. With previousModified 100, an
      // event storing 105 returns true and records 105; a second check without a new event returns
      // false.
      if (currentModified == 0) return false;
      if (currentModified != previousModified) {
        previousModified = currentModified;
        return true;
      }
      return false;
    }


    StopWatchFactory t = StopWatchFactory.start2("isModified");
    try {
      long lastModified = resource.lastModified();
      // A zero timestamp is taken as a missing resource and reported as unchanged, without
      // updating the baseline.
      if (lastModified == 0) {
        return false;
      }
      if (lastModified != previousModified) {
        previousModified = lastModified;
        return true;
      }
      return false;
    }
    finally {
      if (t != null) {
        t.stop();
      }
    }
  }

  private void precheck() {
    try {
      reloadCheckListener.beforeCheck(rebel.getClassLoader(), publicClassName);
    }
    catch (Throwable e) {
      RebelLog.echo("Failed to run ReloadCheckListener on '" + publicClassName + "'");
      RebelLog.errorEcho(e);
    }
  }

  /**
   * Makes at most one timestamp comparison per HeartbeatThread tick. A pending partial reload is
   * reported once redefinition has ended.
   */
  public boolean checkModified() {

    // reload checks are disabled for this class
    if (!isReloadCheckEnabled) return false;

    // class was redefined, but the reload has not been finished yet
    if (partiallyReloaded && !RebelState.isRedefineActive()) {
      // A pending partial reload is reported as soon as redefinition ends, ahead of the tick
      // throttle.
      return true;
    }

    // Throttle: with counter and the global tick both at 7, this returns false; after the tick
    // moves to 8, counter becomes 8 and one comparison runs.
    if (counter == HeartbeatThread.counter) {
      return false;
    }

    counter = HeartbeatThread.counter;
    return isModified();
  }

  public void checkReload() {
    // Unlike checkModified, this ignores both isReloadCheckEnabled and the tick throttle.
    if ((partiallyReloaded && !RebelState.isRedefineActive()) ||
      isModified()) {
      reloadClass();
    }
  }

  public void defineAccessorInterfaceClass() {
    String accessorInterfaceClassName = NameUtil.addIdMarker(classInfo.getDeclaredClass().getClassName());
    // The interface is defined only once per rebel class loader; the findLoaded test keeps a
    // second definition from being attempted.
    if (ClassLoaderRegistry.getRebelClassLoader(rebel.getClassLoader()).findLoaded(accessorInterfaceClassName) == null) {
      ClassLoaderRegistry.getRebelClassLoader(rebel.getClassLoader()).defineInternalClass(accessorInterfaceClassName,
                                                                                   AccessorInterfaceGenerator.generate(classInfo), null);
    }
  }

  public Class loadManaged() throws ClassNotFoundException {
    StopWatchFactory t = StopWatchFactory.start2("loadManaged");

    // Circularity tracking runs only while logging is on. Each call pushes an Exception to capture
    // its stack, so a size above 1 means this thread re-entered loadManaged for this same
    // instance.
    boolean warnOnCircularLoading = RebelLog.isEnabled();
    if (warnOnCircularLoading) {
      Stack circularity = (Stack)managedClassCircularity.get();
      circularity.push(new Exception());
      if (circularity.size() > 1) {
        RebelLog.log("Circularity in loading '" + classInfo.getClassName() + "'");
        for (Iterator i = circularity.iterator(); i.hasNext();) {
          Exception e = (Exception)i.next();
          RebelLog.error(e);
        }
      }
    }
    try {

      byte[] original = resource.getBytes();
      if (original == null) {
        // Missing bytes are reported under the declared class name.
        throw new ClassNotFoundException(classInfo.getDeclaredClass().getClassName());
      }

      if (!classInfo.isReset() && ProductInfo.canFastBoot() && !ProductInfo.canRedefineClass())
        RebelLog.error(new Exception("Warning: Fast Boot Bypassed!"));

      ClassLoader loader = classInfo.getClassLoader();
      Class c;

      // When the flag is set and the loader already has the class, that class is returned, with no
      // instrumentation or reload hook.
      if (FeatureFlags.isFindLoadedFirst()) {
        c = ((LoadedClassFinder)loader).findLoaded(classInfo.getClassName());
        if (c != null) {
          return c;
        }
      }

      // Collects the transformed class through ProcessorFactory; here it is used only for trace
      // output.
      ClassBytesWriter bytes = new ClassBytesWriter();
      RebelState.enterGenVerClass();
      try {
        c = BytecodeTransformer.defineInstrumentedClass(rebel.getClassLoader(), loader, classInfo.getDeclaredClass().getClassName(), classInfo.getClassName(), original, new ProcessorFactory(this, bytes));
      }
      finally {
        RebelState.exitGenVerClass();
      }

      // Run the static __rebelReload hook if the new version declares one
      if (classInfo.getNewBytes().findMethod("__rebelReload", "()V") != null) {
        try {
          // The hook is looked up by the old bytes' class name through the rebel class loader. A
          // non-static hook is ignored, and invocation failures are only logged, so loading still
          // returns the class.
          Method rebelReload = rebel.getClassLoader().loadClass(classInfo.getOldBytes().getClassName()).getDeclaredMethod("__rebelReload");
          if (Modifier.isStatic(rebelReload.getModifiers())) {
            rebelReload.setAccessible(true);
            try {
              rebelReload.invoke(null);
            }
            catch (IllegalArgumentException e) {
              RebelLog.error(e);
            }
            catch (IllegalAccessException e) {
              RebelLog.error(e);
            }
            catch (InvocationTargetException e) {
              RebelLog.error(e);
            }
          }
        }
        catch (NoSuchMethodException e) {
          RebelLog.error(e);
        }
      }


      if (RebelLog.isEnabled()) {
        RebelLog.log(rebel.getName2() + " loaded class '" + classInfo.getClassName() + "' from '" + resource + "'.");
        if (RebelLog.isTraceEnabled()) {
          RebelLog.trace(bytes.build().toString());
        }
      }

      return c;
    }
    finally {
      if (t != null) {
        t.stop();
      }
      if (RebelLog.isEnabled()) {
        ((Stack)managedClassCircularity.get()).pop();
      }
    }
  }

  public Class loadAccessor() throws ClassNotFoundException {
    StopWatchFactory t = StopWatchFactory.start2("loadAccessor");
    try {
      if (!classInfo.isReset() && ProductInfo.canFastBoot() && !ProductInfo.canRedefineClass())
        RebelLog.error(new Exception("Warning: Fast Boot Bypassed!"));

      ClassLoader loader = classInfo.getClassLoader();
      Class c;

      if (FeatureFlags.isFindLoadedFirst()) {
        // Accessors live under the versioned name, not under the managed class name.
        c = ((LoadedClassFinder)loader).findLoaded(classInfo.getVersionedClassName());
        if (c != null) {
          return c;
        }
      }

      String targetName = classInfo.getVersionedClassName();
      // Generates the accessor bytes and defines them in the rebel class loader tied to this
      // loader.
      byte[] b = AccessorGenerator.generate(classInfo.getDeclaredClass().name, classInfo);

      c = ClassLoaderRegistry.getRebelClassLoader(loader).defineInternalClass(targetName, b, null);

      if (RebelLog.isEnabled()) {
        RebelLog.log(rebel.getName2() + " loaded class '" + targetName + "' from '" + resource + "'.");
      }
      return c;
    }
    finally {
      if (t != null) {
        t.stop();
      }
    }
  }

  private void updateClassInfo() {
    StopWatchFactory t = StopWatchFactory.start2("updateClassInfo");
    try {

      byte[] original = resource.getBytes();
      if (original == null) {
        // With no bytes, classInfo stays in the reset state that reloadClass left it in.
        return;
      }

      // SDK bytecode processors run before the managed transform, so the class info reflects their
      // output.
      byte[] bytecodeProcessorBytes = SDKIntegrationImpl.runBytecodeProcessors
        (rebel.getClassLoader(), classInfo.getDeclaredClass().name, original,  false);

      ClassBytesWriter classInfoBytes = new ClassBytesWriter();

      BytecodeTransformer.transformManagedClass(bytecodeProcessorBytes, new TransformerChainBuilder(this, classInfoBytes),
                                         publicClassName, rebel.getClassLoader());
      ClassBytes bytes = classInfoBytes.build();
      classInfo.setCurrentClass(bytes);

      if (RebelLog.isEnabled()) {
        RebelLog.log(rebel.getName2() + " update class info '" + publicClassName + "' from '" +
            resource + "'.");
        if (RebelLog.isTraceEnabled()) {
          RebelLog.trace(bytes.toString());
        }
      }

      if (FeatureFlags.isDependencyTrackingEnabled()) {
        // mark referenced classes whose old and new versions differ as modified
        for (Iterator i = bytes.getReferences().iterator(); i.hasNext();) {
          // Member keys use slashes; they are converted to the dotted name that getClassManager
          // takes.
          String ownerName = MemberPool.getKeyName((Integer)i.next()).replace('/', '.');
          ReloadableClass rc = rebel.getClassManager(ownerName);
          // Only members of other classes whose owner is managed are considered.
          if (rc != null && rc != this) {
            ClassBytes oldBytes = rc.getClassInfo().getOldBytes();
            ClassBytes newBytes = rc.getClassInfo().getNewBytes();
            HashSet one= new HashSet(Arrays.asList(oldBytes.interfaces));
            HashSet two = new HashSet(Arrays.asList(newBytes.interfaces));
            // A referenced class is skipped when its superclass and set of interfaces are
            // unchanged. Order is ignored, so interfaces [A, B] and [B, A] count as equal.
            if (oldBytes.superName.equals(newBytes.superName) && one.equals(two)) continue;
            rebel.markModified(rc.getClassInfo());
          }
        }
      }
    }
    finally {
      if (t != null) {
        t.stop();
      }
    }
  }

  public void reloadClass() {
    // Nothing is reloaded once the context is destroyed.
    if (rebel.isDestroyed())
      return;

    ProductInfo.triggerReload();
    // The old version is resolved before the lock is taken and is used again for listeners after
    // the lock is released.
    Class oldVersion = classInfo.loadDeclaredClass();
    // Locking on the class loader serializes reloads of classes that share a loader.
    synchronized (rebel.getClassLoader()) {

      // A global switch can postpone reloading of classes that are not yet initialized.
      if ((DefaultVersion.flags & 1) != 0 && !classInfo.isInitialized())
        return;

      // Reset and rebuild run only in the first phase; a call that finishes a partial reload skips
      // them.
      if (!partiallyReloaded) {
        if (!Proxy.isProxyClass(oldVersion)) {
          // Names containing "$$" are written only to the log, not echoed.
          if (classInfo.getDeclaredClass().getClassName().indexOf("$$") == -1) {
            RebelLog.echoPrefix("Reloading class '" + classInfo.getDeclaredClass().getClassName() + "'.");
          } else if (RebelLog.isEnabled()) {
            RebelLog.log("Reloading class '" + classInfo.getDeclaredClass().getClassName() + "'.");
          }
        }
        else {
          if (RebelLog.isEnabled())
            RebelLog.log("Reloading JDK proxy '" + classInfo.getDeclaredClass().getClassName() + "' " + Arrays.asList(oldVersion.getInterfaces()));
        }

        classInfo.reset();
        updateClassInfo();
      }
      else {
        RebelLog.log("Finishing reload '" + classInfo.getDeclaredClass().getClassName() + "'.");
      }

      // During an active redefinition, the class is left half-done; checkModified or checkReload
      // later finishes it.
      if (RebelState.isRedefineActive()) {
        RebelLog.log("Hotswapping class '" + classInfo.getDeclaredClass().getClassName() + "'.");
        partiallyReloaded = true;
        return;
      }

      // reinit is true only when finishing a partial reload, and then the proxy is not redefined
      // again.
      boolean reinit = partiallyReloaded;
      partiallyReloaded = false;

      // Interfaces skip the proxy redefinition, the accessor update and reinitialization.
      if (!oldVersion.isInterface()) {
        if (!reinit && ProductInfo.canRedefineClass())
            redefineProxy(oldVersion);

        if (classInfo.hasAccessor()) {
          updateAccessor(oldVersion);
        }
        if (classInfo.isDirty()) {
          ReloaderFactory.getInstance().reinitClass(oldVersion);
        }
      }
    }
    // Listeners fire outside the loader lock, and only when no early return was taken.
    SDKReloaderImpl.fireReloadListeners(oldVersion);
  }

  private void updateAccessor(Class loadedClass) {
    // RebelState brackets only the reflective lookup; the invocation runs outside it.
    RebelState.enter();
    Method m;
    try {
      m = loadedClass.getDeclaredMethod("__jr_update__");
      m.setAccessible(true);
    }
    catch (Throwable t) {
      throw AgentLocation.wrap(t);
    }
    finally {
      RebelState.exit();
    }
    try {
      // A null receiver means __jr_update__ is called as a static method.
      m.invoke(null);
    }
    catch (Throwable t) {
      throw AgentLocation.wrap(t);
    }
  }

  public void enableReloadChecks() {
    if (rebel.isDestroyed())
      return;

    // Returning early when already enabled also stops propagation at classes that are already
    // enabled.
    if (isReloadCheckEnabled) {
      return;
    }

    if (RebelLog.isEnabled()) {
      RebelLog.log("Enabling reload checks for " + publicClassName + "@" +
          rebel.getName2());
    }

    // Interfaces only get the flag; other classes have their proxy redefined with polling on,
    // which sets the flag if it succeeds.
    if (Modifier.isInterface(classInfo.getDeclaredClass().access)) 
      isReloadCheckEnabled = true;
    else
      redefineProxy(classInfo.loadDeclaredClass(), true);

    // Propagate change to all referenced classes.
    Collection refs = getReferences();
    if (refs != null) {
      for (Iterator i = refs.iterator(); i.hasNext();) {
        ReloadableClass rc = (ReloadableClass)i.next();
        rc.enableReloadChecks();
      }
    }
  }

  /**
   * Redefine existing proxy class to always call JRebel.
   */
  private void redefineProxy(Class cl) {
    // Uses the polling mode chosen in the constructor.
    redefineProxy(cl, pollChanges);
  }

  private void redefineProxy(Class cl, boolean pollChanges) {
    StopWatchFactory t = StopWatchFactory.start2("redefineProxy");
    try {
      byte[] bytes = getRedefinedProxyBytes(cl, pollChanges);
      // Null bytes mean the transform failed; the class and the flag are left as they were.
      if (bytes == null)
        return;
      ClassRedefiner.redefine(cl, bytes);
      // The flag follows the polling mode built into the new bytecode.
      isReloadCheckEnabled = pollChanges;
    }
    finally {
      if (t != null) {
        t.stop();
      }
    }
  }

  public byte[] getHotSwapBytes(Class cl) {
    // Always builds with polling on, and sets the flag even when the result is null.
    byte[] bytecode = getRedefinedProxyBytes(cl, true);
    isReloadCheckEnabled = true;
    return bytecode;
  }

  /**
   * Get bytecode for redefined proxy class.
   */
  private byte[] getRedefinedProxyBytes(Class cl, boolean pollChanges) {
    StopWatchFactory t = StopWatchFactory.start2("getRedefinedProxyBytes");
    try {
        String targetClassName = classInfo.getDeclaredClass().name;

      // Redefinition starts from the current resource bytes after the SDK processors, the same
      // input updateClassInfo uses.
      byte[] b = SDKIntegrationImpl.runBytecodeProcessors
        (rebel.getClassLoader(), targetClassName, resource.getBytes(), false);
      RebelState.enterGenVerClass();
      try {
        RebelContextAdapter relink = new RebelContextAdapter(this);
        b = BytecodeTransformer.transformManagedClass(b,
                                            new RedefinitionChainBuilder(this, relink, targetClassName, pollChanges), publicClassName, rebel.getClassLoader());
      }
      catch (Throwable e) {
        RebelLog.echo("Could not redefine class '" + publicClassName + "':");
        RebelLog.errorEcho(e);
        AgentLocation.handleError(e);
        // The unproxied bytes would not match the loaded proxy, so nothing is redefined.
        return null;
      }
      finally {
        RebelState.exitGenVerClass();
      }


      if (RebelLog.isEnabled()) {
        RebelLog.log(rebel.getName2() + " redefine class '" + publicClassName + "'.");
      }
      // Dumps the redefined bytes under the slash-separated class name.
      RebelLog.dump(publicClassName.replace('.', '/'), b);
      return b;
    }
    finally {
      if (t != null) {
        t.stop();
      }
    }
  }

  public Object newAccessor(boolean enableProxyMode) throws Throwable {
    // With proxy mode on and fast boot possible, nothing is loaded and null is returned.
    if (enableProxyMode && ProductInfo.canFastBoot())
      return null;
    // Defined here rather than on lookup, since a loader whose findClass does not ask the runtime
    // (the JDK 9+ system loader) would not find them by name.
    loadManaged();
    // The accessor is created through its no-argument constructor.
    return loadAccessor().newInstance();
  }

  public void initClass() {
    // refersToReloaded is evaluated only when the flag is off, and it can trigger reloads of other
    // classes.
    if (ProductInfo.canRedefineClass() && (FeatureFlags.isRedefineOnInit() || refersToReloaded())) {
      redefineProxy(classInfo.loadDeclaredClass());
    }
    // The class is marked initialized whether or not a redefinition happened.
    classInfo.markInitialized();
  }

  /**
   * Whether a managed class that this class's code refers to has been reloaded, after a check of each. The code as
   * loaded links against those classes as loaded, which lack what a reload added; a redefined proxy reaches their
   * new versions.
   */
  private boolean refersToReloaded() {
    boolean reloaded = false;
    // Each referenced class is checked once, even when many member references point to it.
    HashSet owners = new HashSet();
    for (Iterator i = classInfo.getInitialClass().getReferences().iterator(); i.hasNext();) {
      ReloadableClass rc = rebel.getClassManager(MemberPool.getKeyName((Integer) i.next()).replace('/', '.'));
      if (rc != null && rc != this && owners.add(rc)) {
        rc.checkReload();
        // A referenced class whose info is reset after its check counts as reloaded.
        reloaded |= rc.classInfo.isReset();
      }
    }
    return reloaded;
  }

  /**
   * The next check reports the class modified.
   */
  void markModified() {
    // After this, the next timestamp read differs from the baseline, so it is reported as a
    // change.
    previousModified = -1;
  }

  public boolean isPratiallyReloaded() {
    return partiallyReloaded;
  }
}
