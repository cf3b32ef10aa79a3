/*
 * Finds classes and resources for one class loader context by combining a cache of added class
 * bytes, a source supplied by plugins and a lookup built from the loader's options. Every lookup
 * first runs the one-time initialization through a ReloadStateMachine, which logs the loader and
 * registers or attaches it. Class lookups then rebuild the plugin source once per load cycle.
 * setListener and setArguments copy the current options into a builder, change one setting and
 * rebuild the lookup. endInitialization starts a new cycle.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Enumeration;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

public class RebelResourceLoader implements RebelContext2 {

  /**
   * Shared configuration, asked on every class lookup whether a managed class is excluded.
   */
  private static final Configuration config = ConfigurationFactory.getInstance();
  
  private final RebelContext loaderContext;
  private final String name;
  /**
   * Holds the class bytes added through addClassResource; searched before any other source.
   */
  private final MapClassResourceSource classResourceCache;
  /**
   * Wraps the native class source given to the constructor. It feeds the plugin checks and the
   * native slot of every options builder.
   */
  private final SafeClassResourceSource classResourceSource;
  /**
   * Override source found once at construction and set as the local source of every options
   * builder.
   */
  private final ResourceSource defaultSource;
  
  /**
   * Makes initialization and the plugin reload each run once per load cycle, even when lookups run
   * concurrently.
   */
  private final ReloadStateMachine reloadState = new ReloadStateMachine();
  
  /**
   * Volatile so that a lookup built in setOptions is seen by lookups on other threads.
   */
  private volatile ResourceLookup sourceSet;
  /**
   * Starts as a wrapper around null until reloadSource replaces it with the plugin-derived source.
   */
  private volatile ResourceSource resourceSource;
  
  public RebelResourceLoader(RebelContext loader, ClassResourceSource classResourceSource) {
    this.defaultSource = MonitoredDirsLoader.findOverrideSource();
    this.loaderContext = loader;
    this.name = loader.getName2();
    this.classResourceCache = new MapClassResourceSource(this.name);
    this.classResourceSource = new SafeClassResourceSource(classResourceSource);

    // sourceSet is still null here, so the first lookup holds only the three base sources.
    this.sourceSet = getOptions().build();
    this.resourceSource = new NullSafeResourceSource(null);
    // Logs only when the supplied class source is not the loader itself.
    if (RebelLog.isEnabled() && !classResourceSource.equals(getClassLoader())) {
      // Class source should be loader too.
      RebelLog.log(this.name + " is using native source " + classResourceSource);
    }
  }

  /**
   * Starts a new load cycle: the next lookup reruns initialization and the plugin reload. If one
   * of them is running now, the reset happens when it finishes.
   */
  public void endInitialization() {
    reloadState.endLoad();
  }
  
  /**
   * Runs once per load cycle from initializeIfNeeded. With checks on, the loader is registered;
   * with checks off, it is attached. Any failure is echoed and swallowed, so the cycle still
   * reaches the loaded state.
   */
  private void initializeResources() {
    logLoaderInfo(getClassLoader());
    try {
      if (ConfigChecks.isEnabled()) {
        ClassLoaderRegistry2.registerClassLoader(this);
      } else {
        ClassLoaderAttacher.attach(this);
      }
    } catch (Throwable e) {
      RebelLog.echoPrefix("Error occured while initializing resource handling");
      RebelLog.errorEcho(e);
    }
  }

  /**
   * Asks the plugins for a source for this loader, swaps it in wrapped against null, and only then
   * starts the plugins that were found.
   */
  private void reloadSource()
  {
    ClassLoader cl = getClassLoader();
    PluginResult pr = PluginChecker.checkPlugins(cl, classResourceSource);
    resourceSource = new NullSafeResourceSource(pr.source);
    PluginChecker.startPlugins(cl, pr.pluginIds);
  }
  
  /**
   * Only the caller that moves the state from new to loading does the work. Concurrent callers
   * return at once, possibly before initialization has finished.
   */
  private void initializeIfNeeded() {
    if (reloadState.beginLoad()) {
      initializeResources();
      reloadState.finishLoad();
    }
  }

  /**
   * Runs only from the loaded state, so the plugin source is rebuilt once after each
   * initialization, not on every lookup.
   */
  private void reloadIfNeeded() {
    if (reloadState.beginReload()) {
      reloadSource();
      reloadState.finishReload();
    }
  }
  
  public String toString() {
    return name;
  }
  
  public ClassLoader getClassLoader() {
    return loaderContext.getClassLoader();
  }

  /**
   * A class may be loaded from its plain resource unless strict (fallback "none") lookups are set.
   */
  public boolean isFallbackAllowed() {
    // Builds a fresh options builder only to read its strict flag.
    return !getOptions().strict;
  }

  /**
   * Returns a new builder seeded with the three base sources, then overwritten by the state that
   * the current lookup copies in. Changes to it take effect only once passed to setOptions.
   */
  public ResourceLookupBuilder getOptions() {
    ResourceLookupBuilder builder = new ResourceLookupBuilder();
    builder.setLocalSource(defaultSource);
    builder.setNativeSource(classResourceSource);
    builder.setLoaderSource(loaderContext);
    if (sourceSet != null) {
      sourceSet.copyStateTo(builder);
    }
    return builder;
  }
  
  /**
   * Replaces the whole lookup. The loader's classes are refreshed only when the new lookup has a
   * rebel source and checks are on.
   */
  public void setOptions(ResourceLookupBuilder builder) {
    sourceSet = builder.build();
    if (sourceSet.hasRebelSource() && ConfigChecks.isEnabled()) {
      loaderContext.refreshClasses();
    }
  }

  /**
   * Keeps every other option of the current lookup and changes only the rebel source.
   */
  public void setListener(RebelSourceProvider source) {
    ResourceLookupBuilder builder = getOptions();
    builder.setRebelSource(source);
    setOptions(builder);
  }

  /**
   * Uses the same copy-and-rebuild as setListener but changes only the excluded roots.
   */
  public void setArguments(String[] args) {
    ResourceLookupBuilder builder = getOptions();
    builder.setExcludedRoots(args);
    setOptions(builder);
  }

  public SafeClassResourceSource getConfig() {
    return classResourceSource;
  }

  public boolean isRebelEnabled() {
    return true;
  }

  /**
   * True when the current lookup has a rebel source; initialization runs first.
   */
  public boolean hasChanges() {
    initializeIfNeeded();
    return sourceSet.hasRebelSource();
  }

  public RebelSource[] getRebelSources() {
    initializeIfNeeded();
    return sourceSet.getRebelSources();
  }
  
  /**
   * Searches only the options lookup for the path as a class resource. It skips the added-bytes
   * cache and the plugin source and does no plugin reload.
   */
  public Resource getResource2(String path) {
    initializeIfNeeded();
    return sourceSet.findClassResource(path);
  }

  /**
   * Unlike getResource2, this triggers the plugin reload and searches only the plugin source.
   */
  public Resource findClassResource(String className) {
    initializeIfNeeded();
    reloadIfNeeded();
    return ResourceArrays.getClassResource(resourceSource, className);
  }
  
  /**
   * The full class search; the search order is set out in findClassResourceInternal.
   */
  public Resource searchClassResource(String className) throws ClassLoadFailure {
    if (RebelLog.isTraceEnabled()) {
      RebelLog.trace(name + " searching for class resource '" + className + "'.");
    }
    return findClassResourceInternal(className);
  }
  
  public Resource addClassResource(String name, byte[] classData) {
    return classResourceCache.addResource(name, classData);
  }
  
  public URL findResourceUrl(String name) {
    if (RebelLog.isTraceEnabled()) {
      RebelLog.trace(this.name + " searching for resource '" + name + "'.");
    }
    // A request for the context's own name plus .class is served with RebelMarker2's class file
    // from the real loader; for a context named X, X.class resolves
    // com/talnolio/javarebel/RebelMarker2.class.
    if (name.equals(this.loaderContext.getName() + ".class")) {
      name = RebelMarker2.class.getName().replace('.', '/') + ".class";
      return this.loaderContext.getClassLoader().getResource(name);
    }
    
    // Otherwise searches the local sources in order and returns null when none has the resource.
    Resource res = findLocalResource(name);
    URL url = null;
    if (res != null) {
      url = res.toURL();
      if (RebelLog.isEnabled()) {
        RebelLog.log(this.name + " found resource: '" + name + "' from '" + url + "'.");
      }
    } else if (RebelLog.isTraceEnabled()) {
      RebelLog.trace(this.name + " not found resource '" + name + "'.");
    }
    
    return url;
  }

  public Enumeration findResources(String name) {
    if (RebelLog.isTraceEnabled()) {
      RebelLog.trace(this.name + " searching for resources '" + name + "'.");
    }
    // The same own-name case as in findResourceUrl, wrapped as a one-element enumeration.
    if (name.equals(this.loaderContext.getName() + ".class")) {
      return ResourceArrays.toEnumeration(new URL[] { findResourceUrl(name) });
    }
    Enumeration ret;
    
    Resource[] resources = findLocalResources(name);
    // A null result and an empty result both give the shared empty enumeration.
    if (resources != null && resources.length > 0) {
      URL[] urls = new URL[resources.length];
      for (int i = 0; i < resources.length; i++) {
        urls[i] = resources[i].toURL();
      }
      
      ret = ResourceArrays.toEnumeration(urls);
      
      if (RebelLog.isEnabled()) {
        // More than ten URLs are logged as a count unless tracing is on; for example, 12 URLs log
        // "from 12 urls.".
        if (urls.length > 10 && !RebelLog.isTraceEnabled()) {
          RebelLog.log(this.name + " found resources: '" + name + "' from " + urls.length + " urls.");
        } else {
          RebelLog.log(this.name + " found resources: '" + name + "' from '" + ArrayUtils.arrayToString(urls) + "'.");
        }
      }
    } else {
      ret = EMPTY_ENUMERATION;
      if (RebelLog.isTraceEnabled()) {
        RebelLog.trace(this.name + " not found resources '" + name + "'.");
      }
    }

    return ret;
  }
  
  public Enumeration findRebelResources(String name) {
    if (RebelLog.isTraceEnabled()) {
      RebelLog.trace(this.name + " searching for rebel resources '" + name + "'.");
    }
    if (name.equals(this.loaderContext.getName() + ".class")) {
      return ResourceArrays.toEnumeration(new URL[] { findResourceUrl(name) });
    }
    Enumeration ret;

    Resource[] resources = findRebelLocalResources(name);
    // Unlike findResources, an empty non-null array gives an empty enumeration built from it and
    // is still logged as found.
    if (resources != null) {
      URL[] urls = new URL[resources.length];
      for (int i = 0; i < resources.length; i++) {
        urls[i] = resources[i].toURL();
      }
      
      ret = ResourceArrays.toEnumeration(urls);
      
      if (RebelLog.isEnabled()) {
        RebelLog.log(this.name + " found rebel resources: '" + name + "' from '" + ArrayUtils.arrayToString(urls) + "'.");
      }
    } else {
      ret = EMPTY_ENUMERATION;
      if (RebelLog.isTraceEnabled()) {
        RebelLog.trace(this.name + " not found rebel resources '" + name + "'.");
      }
    }
    
    return ret;
  }

  /**
   * Maps a .class resource name to the class file of the class that a load strategy names; other
   * names pass through. For example, a/B.class with a strategy naming a.C becomes a/C.class.
   */
  private String mapClassResourceName(String name) {
    // Check only class files...
    if (!name.endsWith(".class")) {
      return name;
    }

    String clazz = name.substring(0, name.length() - ".class".length());
    String resourceName = name;
    LoadStrategy strategy = LoadStrategyFactory.create(this.loaderContext, clazz);
    if (strategy != null) {
      String newClazz = strategy.getClassName();
      name = newClazz.replace('.', '/') + ".class";
    }
    // An identity comparison, so a name rebuilt from a strategy is logged even when it spells the
    // same path.
    if (RebelLog.isEnabled() && resourceName != name) {
      RebelLog.log(this.name + " found reloadable class resource '" + name + "' for resource '" + resourceName + "'.");
    }
    return name;
  }
  
  /**
   * Searches the added class bytes by class name first, then checks managed exclusion, then asks
   * the options lookup. Returns null when the class is excluded or not found. The cache comes
   * before the exclusion check, so added bytes are returned even for excluded classes.
   */
  private Resource findClassResourceInternal(String className) throws ClassLoadFailure {
    initializeIfNeeded();
    reloadIfNeeded();
    ReloadRateTracker.recordCall();
    ClassLoader loader = getClassLoader();
    String resourceName;
    // Only names carrying the replace marker go through strategy mapping; for example, a.b.C
    // becomes a/b/C.class before mapping.
    if (NameUtil.hasReplaceMarker(className)) {
      resourceName = className.replace('.', '/') + ".class";
      resourceName = mapClassResourceName(resourceName);
    } else {
      resourceName = className.replace('.', '/') + ".class";
    }

    Resource res = classResourceCache.getClassResource(className);
    if (res != null) {
      return res;
    }

    if (config.isManagedClassExcluded(loader, className)) {
      if (RebelLog.isTraceEnabled()) {
        RebelLog.trace("Rejected class '" + className + "'.");
      }
      return null;
    }

    res = sourceSet.getClassResource(className, resourceName);
    if (res != null) {
      return res;
    }

    return null;
  }
  
  /**
   * The first hit wins, searching the added-bytes cache, then the plugin source, then the options
   * lookup. This path does not trigger the plugin reload, so until a class lookup runs, the plugin
   * source may still be the initial null wrapper.
   */
  private Resource findLocalResource(String name) {
    initializeIfNeeded();

    StopWatchFactory sw = StopWatchFactory.start2("getLocalResource");
    try {
      // Counts each lookup toward the call rate kept by ReloadRateTracker.
      ReloadRateTracker.recordCall();
      name = mapClassResourceName(name);
      Resource res = classResourceCache.getLocalResource(name);
      if (res == null) {
        res = resourceSource.getLocalResource(name);
      }
      if (res == null) {
        res = sourceSet.getLocalResource(name);
      }
      return res;
    } finally {
      // The null check allows start2 to return no stopwatch.
      if (sw != null) {
        sw.stop();
      }
    }
  }
  
  /**
   * Gathers the results of all three sources into one array in the same order, instead of stopping
   * at the first hit.
   */
  private Resource[] findLocalResources(String name) {
    initializeIfNeeded();

    StopWatchFactory sw = StopWatchFactory.start2("getLocalResources");
    try {
      ReloadRateTracker.recordCall();
      name = mapClassResourceName(name);
  
        Resource[] res = classResourceCache.getLocalResources(name);
        res = ResourceArrays.concatResources(res, resourceSource.getLocalResources(name));
        res = ResourceArrays.concatResources(res, sourceSet.getLocalResources(name));
        return res;
    } finally {
      if (sw != null) {
        sw.stop();
      }
    }
  }
  
  /**
   * Joins the plugin source's local resources with the lookup's rebel-only resources. It does not
   * search the added-bytes cache and does not count toward the call rate.
   */
  private Resource[] findRebelLocalResources(String name) {
    initializeIfNeeded();

    name = mapClassResourceName(name);
    Resource[] res = null;
    res = ResourceArrays.concatResources(resourceSource.getLocalResources(name), sourceSet.getRebelLocalResources(name));
    return res;
  }
  
  /**
   * Logs the loader's toString when it differs from this name, its URLs when it is a
   * URLClassLoader, and its parent chain. Each part catches its own failures, so one failing call
   * does not hide the rest.
   */
  private void logLoaderInfo(ClassLoader loader) {
    if (!RebelLog.isEnabled()) return;
    try {
      try {
        String str = loader.toString();
        if (!str.equals(this.name)) {
          RebelLog.log(this.name + " toString(): " + str);
        }
      } catch (Throwable t) {
        RebelLog.error(t);
      }

      try {
        if (loader instanceof URLClassLoader) {
          URL[] urls = ((URLClassLoader)loader).getURLs();
          if (urls != null) {
            RebelLog.log(this.name + " URLs: " + Arrays.asList(urls));
          }
        }
      } catch (Throwable t) {
        RebelLog.error(t);
      }

      ClassLoader parent = loader.getParent();
      if (parent != null) {
        StringBuffer sb = new StringBuffer(this.name + " parents: ");
        // Builds, for example, "name parents: P1, P2", with a separator only between entries.
        while (parent != null) {
          sb.append(AgentLocator.identityToString(parent));
          parent = parent.getParent();
          if (parent != null) {
            sb.append(", ");
          }
        }
        RebelLog.log(sb.toString());
      }
    } catch (Throwable t) {
      RebelLog.error(t);
    }
  }

  /**
   * One stateless instance shared by every loader.
   */
  private static final Enumeration EMPTY_ENUMERATION = new EmptyEnumeration();
  
}
