package com.talnolio.javarebel;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

/**
 * provides access to resources that are looked up from the rebel
 * specific ResourceSource for an classreloading context
 * 
 */
public class ResourceLookup implements RebelSourceProvider {

  private static final Configuration configuration = ConfigurationFactory.getInstance();

  /**
   * runtime name for which we are providing resources. For messages' sake.
   */
  private final String runtimeName;

  /**
   * source for class loader
   */
  private final RebelContext loaderSource;

  /**
   * source for the local classes
   */
  private final SafeClassResourceSource nativeSource;
  private final ResourceSource localSource;

  /**
   * the URLs identifying the roots of the above resource sources, for which resource look-up can be
   * disabled. Optional. May be null.
   */
  private final String excludedRoots[];

  /**
   * if true, throws {@link ClassLoadFailure} when the rebel source has no resource for a class,
   * and the native source is not consulted for resources when a rebel source is present.
   */
  private final boolean failOnMissing;

  private final RebelSourceProvider rebelSource;

  /**
   * cache of the resources looked up from the native resource source. Entries are only added
   * while resource caching is enabled; otherwise the cache is cleared.
   */
  private final Map resourceCache = Collections.synchronizedMap(new LruMap(ProductInfo.getResourceLruSize()));


  /**
   * Copies the builder's fields, so later setter calls on the builder do not affect this lookup.
   * The loader source must be non-null because its name is read here.
   */
  ResourceLookup(ResourceLookupBuilder builder) {
    this.loaderSource = builder.loaderSource;
    this.runtimeName = loaderSource.getName();
    this.nativeSource = builder.nativeSource;
    this.localSource = builder.localSource;
    this.rebelSource = builder.rebelSource;
    this.excludedRoots = builder.excludedRoots;
    this.failOnMissing = builder.strict;
  }

  /**
   * Returns null when there is no rebel source. The trace line then prints "null" rather than an
   * empty list.
   */
  public RebelSource[] getRebelSources() {
    RebelSource[] rebelSources = (rebelSource == null) ? null : rebelSource.getRebelSources();
    if (RebelLog.isTraceEnabled()) {
      List rebelSrcList = (rebelSources == null) ? null : Arrays.asList(rebelSources);
      RebelLog.trace("Rebel runtime '" + runtimeName + "' is using rebel sources: " + rebelSrcList);
    }
    return rebelSources;
  }

  /**
   * Lookup order: the rebel source first, then the native source. Within the native step a managed
   * local resource takes precedence over the native one. A non-managed rebel resource falls
   * through to the native lookup. In strict mode a missing rebel resource throws instead.
   */
  public Resource getClassResource(String className, String resourceName) throws ClassLoadFailure {
    ClassLoader classLoader = getClassLoader();

    if (rebelSource != null) {
      StopWatchFactory stopWatch = StopWatchFactory.start2("getClassResource#rebelSource");
      try {
        Resource res = rebelSource.getLocalResource(resourceName);
        if (res == null) {
          if (failOnMissing) {
            throw new ClassLoadFailure(className);
          }
        } else {
          if (configuration.isManagedClass(classLoader, className, res)) {
            return res;
          }
          if (RebelLog.isTraceEnabled()) {
            RebelLog.trace("Rejected URL '" + res.toURL() + "' for class '" + className + "'.");
          }
        }
      } finally {
        // The stop watch may be null, so it is checked before stopping.
        if (stopWatch != null) stopWatch.stop();
      }
    }

    // Once the rebel step returns nothing usable, a missing native resource always throws, whether
    // or not strict mode is on.
    StopWatchFactory stopWatch = StopWatchFactory.start2("getClassResource#nativeSource");
    try {
      Resource res = resolveClassResource(className, resourceName);
      if (res == null) {
        throw new ClassLoadFailure(className);
      }

      // if this class could be modified by rebel, we should use modified one
      if (localSource != null) {
        Resource localRes = localSource.getLocalResource(resourceName);
        if (localRes != null) {
          if (configuration.isManagedClass(classLoader, className, localRes)) {
            return localRes;
          }
          if (RebelLog.isTraceEnabled()) {
            RebelLog.trace("Rejected URL '" + localRes.toURL() + "' for class '" + className + "'.");
          }
        }
      }

      // Returns null, not a failure, when a native resource exists but the configuration does not
      // manage it for this class loader.
      if (configuration.isManagedClass(classLoader, className, res)) {
        return res;
      }

      if (RebelLog.isTraceEnabled()) {
        RebelLog.trace("Rejected URL '" + res.toURL() + "' for class '" + className + "'.");
      }
      return null;
    } finally {
      if (stopWatch != null) stopWatch.stop();
    }
  }

  public Resource getLocalResource(String resourceName) {
    Resource resource = null;

    if (rebelSource != null && resource == null) {
      resource = rebelSource.getLocalResource(resourceName);
    }

    // fall back to the native source unless strict mode forbids it
    if (resource == null && (!failOnMissing || rebelSource == null)) {
      resource = resolveLocalResource(resourceName);
    }

    return resource;
  }

  /**
   * Rebel resources come first in the result, then native ones. Returns null when neither source
   * yields anything, not an empty array.
   */
  public Resource[] getLocalResources(String resourceName) {
    Resource[] jrebelResources = null;

    if (rebelSource != null) {
      Resource[] resources = rebelSource.getLocalResources(resourceName);
      jrebelResources = ResourceArrays.concatResources(jrebelResources, resources);
    }

    // add the native resources unless strict mode forbids it
    if (rebelSource == null || !failOnMissing) {
      Resource[] nativeResources = nativeSource.getLocalResources(resourceName);
      if (nativeResources != null) {
  
        // Native resources are filtered one by one only when excluded roots exist and one of two
        // things holds. Either rebel results were found for a non-directory name, or config checks
        // are on with a rebel source. Otherwise they are appended unfiltered.
        if (excludedRoots != null && ((jrebelResources != null && !resourceName.endsWith("/")) ||
            (ConfigChecks.isEnabled() && rebelSource != null))) {
          // we can't just append native resources to jrebelResources, we need to
          // filter them one by one first
          for (int i = 0; i < nativeResources.length; i++) {
            Resource res = nativeResources[i];
            if (isNotExcluded(res, resourceName)) {
              jrebelResources = ResourceArrays.appendResource(jrebelResources, res);
            }
          }
        } else {
          jrebelResources = ResourceArrays.concatResources(jrebelResources, nativeResources);
        }
      }
    }

    return jrebelResources;
  }

  public Resource[] getRebelLocalResources(String resourceName) {
    if (rebelSource == null) {
      return null;
    }
    return rebelSource.getLocalResources(resourceName);
  }

  public Resource findClassResource(String resourceName) {
    if (rebelSource == null) {
      return null;
    }
    return ResourceArrays.getClassResource(rebelSource, resourceName);
  }

  public boolean hasRebelSource() {
    return rebelSource != null;
  }

  // ========== FILTERING ===================================================================

  /**
   * Performs filtering of the local resources discovered by the classpath
   * (native) class resource discovery mechanism.
   * 
   * @param r
   *          A resource discovered by the native mechanism.
   * @param name
   *          Simple name of the resource.
   */
  private boolean isNotExcluded(Resource r, String name) {
    // see if this resource has the root URL in the list of
    // excluded roots, and if it does, tell its name to the
    // logger and return false
    String url = null;
    try {
      URL u = r.toURL();
      if (u != null) url = u.toString();
    } catch (RuntimeException e) {
      RebelLog.error(e);
    }
    if (url != null) {
      String[] er = excludedRoots;
      for (int i = 0; i < er.length; i++) {
        String rx = er[i];
        if (url.startsWith(rx)) {
          if (RebelLog.isEnabled()) {
            RebelLog.log("Excluded URL '" + url + "' for resource '" +
                name + "' (root URL: " + rx + ").");
          }
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Gets the class resource for the given class name from the native source.
   * <p>
   * Whenever possible, the resource is obtained from the cache, keyed by the
   * resource name, rather than looked up from its original resource source.
   */
  private Resource resolveClassResource(String className, String resName) {
    // missCount counts every call, including cache hits, and hitCount counts only the hits.
    // Together they give the hit ratio.
    StopWatchFactory.missCount++;
    Resource r;
    if (isCached(resName)) {
      r = getCachedResource(resName);
      if (RebelLog.isTraceEnabled()) {
        RebelLog.trace(runtimeName + " found cached resource '" + r +
                       "' for '" + resName + "'.");
      }
      StopWatchFactory.hitCount++;
    } else {
      r = nativeSource.getClassResource(className);
      // Exclusion is applied before caching, so the cached value is already filtered. A null
      // result is cached too.
      if (r != null && ConfigChecks.isEnabled()) {
        if (rebelSource != null && excludedRoots != null && !isNotExcluded(r, resName)) {
          r = null;
        }
      }
      cacheResource(resName, r);
    }
    return r;
  }

  /**
   * Gets the resource from the resource location identified by the name.
   * <p>
   * Whenever possible, the resource should be obtained from the cache
   * rather than looked up from its original resource source.
   *
   */
  private Resource resolveLocalResource(String resName) {
    // Counts every call, cached or not.
    StopWatchFactory.loadCount++;
    Resource r;
    if (isCached(resName)) {
      r = getCachedResource(resName);
      if (RebelLog.isTraceEnabled()) {
        RebelLog.trace(runtimeName + " found cached resource '" + r +
                       "' for '" + resName + "'.");
      }
      StopWatchFactory.hitCount++;
    } else {
      r = nativeSource.getLocalResource(resName);
      if (r != null && ConfigChecks.isEnabled()) {
        if (rebelSource != null && excludedRoots != null && !isNotExcluded(r, resName)) {
          r = null;
        }
      }
      // A null result is stored as well, so a later isCached check can report a known miss.
      cacheResource(resName, r);
    }
    return r;
  }

  /**
   * Caches the resource under the given name.
   * <p>
   * Does nothing when resource caching is disabled. Otherwise the resource is
   * stored when the reload tracker allows it, and the cache is cleared when it
   * does not.
   */
  private void cacheResource(String name, Resource r) {
    // With caching disabled the map is left untouched, neither filled nor cleared.
    if (!ProductInfo.isResourceCacheEnabled()) {
      return;
    }

    if (!ReloadRateTracker.isHighLoad()) {
      resourceCache.clear();
    } else {
      resourceCache.put(name, r);
    }
  }

  /**
   * Returns the cached resource or <code>null</code> if it is not found.
   * Use the method {@link #isCached} to distinguish between non-entries and
   * cached <code>null</code>'s.
   */
  private Resource getCachedResource(String name) {
    // This must use the same condition as isCached. Otherwise isCached could report an entry that
    // this method then hides.
    if (ReloadRateTracker.isHighLoad() && !RebelState.isResourceCacheActive()) {
      return (Resource) resourceCache.get(name);
    } else {
      return null;
    }
  }

  /**
   * Tests whether the resource by the name <code>name</code> has been
   * cached.
   */
  private boolean isCached(String name) {
    if (ReloadRateTracker.isHighLoad() && !RebelState.isResourceCacheActive()) {
      return resourceCache.containsKey(name);
    } else {
      return false;
    }
  }

  /**
   * Just returns the class loader.
   */
  private ClassLoader getClassLoader() {
    return loaderSource.getClassLoader();
  }

  /**
   * Copies the excluded roots, the local source and the rebel source
   * into the <code>other</code> ResourceLookupBuilder.
   * <p>
   * Note that this method does not perform any initialization of the
   * resource cache used by the <code>ResourceLookup</code> instances.
   */
  public void copyStateTo(ResourceLookupBuilder other) {
    // The same excluded-roots array reference is passed, not a copy. Strict mode, the native
    // source and the loader source are not copied.
    other.setExcludedRoots(this.excludedRoots);
    other.setLocalSource(this.localSource);
    other.setRebelSource(this.rebelSource);
  }
}
