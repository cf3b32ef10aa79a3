/*
 * Tracks resource bundles so that edits show up without a restart. A PropertyResourceBundle
 * attached under the thread's BundleContext gets a BundleWatcher on its file URL. needsUpdate asks
 * that watcher, and loadProperties and loadMap read the file again through reloadProperties. A
 * ListResourceBundle of a reloadable class is put in reinitBundles, and on reload
 * BundleClassListener clears its lookup field. Both registries are synchronized WeakHashMaps, so a
 * bundle that nothing else references drops out.
 */
package com.talnolio.javarebel;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Collections;
import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Property resource bundle reloader.
 * Handles attaching and reloading of property files.
 * Forces re-initialization of found {@link ListResourceBundle} instances.
 * <p><em>This is an internal API class. Should not be called.</em></p>
 */
public class BundleReloader {

  private static final Map attachedBundles = Collections.synchronizedMap(new WeakHashMap());
  
  /**
   * Used as a weak set: values are always null and only the keys matter.
   */
  static final Map reinitBundles = Collections.synchronizedMap(new WeakHashMap());
  
  private static final Reloader reloader = ReloaderFactory.getInstance();
  
  /**
   * The ListResourceBundle field holding its cached table, or null when neither name is found; it
   * is set once in the static block.
   */
  static final Field lookupField;

  static Class listResourceBundleClass;
  
  /**
   * Tries the field name "lookup" first and "table" second, and returns null if neither exists or
   * access is refused.
   */
  private static Field findLookupField() {
    Field field = findField(listResourceBundleClass == null ? (listResourceBundleClass = BundleReloader.forName("java.util.ListResourceBundle")) : listResourceBundleClass, "lookup");
    if (field == null)
      field = findField(listResourceBundleClass == null ? (listResourceBundleClass = BundleReloader.forName("java.util.ListResourceBundle")) : listResourceBundleClass, "table");
    
    return field;
  }
  
  private static Field findField(Class c, String fieldName) {
    Field field = null;
    
    try {
      field = c.getDeclaredField(fieldName);
      field.setAccessible(true);
    } catch (NoSuchFieldException exc) {
      // ignore
    } catch (SecurityException exc) {
      // ignore
    }
    
    return field;
  }
  
  static {    
    
    lookupField = findLookupField();
    
    // Without the field nothing could be cleared, so the listener is registered only when it was
    // found.
    if (lookupField != null)
      reloader.addClassReloadListener(new BundleClassListener());
  }
  
  /**
   * Attaches a property resource bundle to the current context
   * so that changes to its file are detected.
   * {@link BundleContext#setContext} must be called before
   * to setup current context.
   * 
   * @param bundle Instance of {@link PropertyResourceBundle}, after it has been used for loading resource.
   */
  public static void attach(PropertyResourceBundle bundle) {
    // Each gate returns without watching: reloading is off, BundleContext.setContext was not
    // called, the loader is excluded, or the resource is missing or not a file URL.
    if (!FeatureFlags.isReloadRequested())
      return;
    
    BundleContext ctx = BundleContext.currentContext();
    if (ctx == null) return;
    
    ClassLoader loader = ctx.getLoader();
    if (ConfigurationFactory.getInstance().isClassLoaderExcluded(loader))
      return;
    
    // With a BundleNameContext, the name "app.msgs" resolves to "app/msgs.properties".
    URL url = loader.getResource(ctx.getResourceName());
    if (url != null && ResourceUtils.isFileURL(url)) {
      if (RebelLog.isEnabled())
        RebelLog.log(new StringBuffer().append("Watching bundle ").append(ctx.getResourceName()).append(" at ").append(AgentLocation.identityToString(loader)).toString());
      // Attaching an equal bundle again replaces its watcher, which resets the baseline timestamp.
      attachedBundles.put(bundle, new BundleWatcher(ResourceUtil.asResource(url)));
    }
  }
  
  public static void attach(ListResourceBundle bundle) {
    // Only bundles whose class can be reloaded are tracked, and that class is also handed to
    // reinitOnReload.
    if (ClassRegistry2.isReloadable(bundle.getClass())) {
      reinitBundles.put(bundle, null);
      reloader.reinitOnReload(bundle.getClass());
    }
  }
  
  public static void checkAndReload(ListResourceBundle bundle) {
    ClassRegistry2.isModifiedReloadable(bundle.getClass());
  }
  
  public static boolean needsUpdate(PropertyResourceBundle bundle) {
    try {
      // A bundle that was never attached has no watcher and reports no change; any exception is
      // logged and also treated as no change.
      BundleWatcher watcher = (BundleWatcher) attachedBundles.get(bundle);
      if (watcher == null)
        return false;

      return watcher.isModified();
    } catch (Exception e) {
      RebelLog.error(e);
      return false;
    }
  }

  public static Map loadMap(PropertyResourceBundle bundle) {
    return new HashMap(loadProperties(bundle));
  }
  
  /**
   * Never returns null: with no watcher, or when reading fails, an empty Properties is returned.
   */
  public static Properties loadProperties(PropertyResourceBundle bundle) {
    Properties result = null;
    BundleWatcher watcher = (BundleWatcher) attachedBundles.get(bundle);
    
    if (watcher != null) {
      result = watcher.loadProperties();
    }
    
    return result != null ? result : new Properties();
  }
  
  /**
   * Returns null for a null resource or for any failure while reading; both success and failure
   * are echoed to the log.
   */
  public static Properties reloadProperties(Resource resource) {
    if (resource == null)
      return null;
    
    try {
      URL url = resource.toURL();
      Properties result = loadProperties2(url);
      RebelLog.echoPrefix(new StringBuffer().append("Reloaded bundle ").append(resource).toString());
      return result;
    } catch (Exception exc) {
      RebelLog.echoPrefix(new StringBuffer().append("Failed to reload bundle ").append(resource).toString());
      RebelLog.errorEcho(exc);
      return null;
    }
  }

  private static Properties loadProperties2(URL url) throws IOException {
    if (url == null)
      return null;
    
    InputStream is;
    // The stream is opened inside doPrivileged; a wrapped failure has its cause cast to
    // IOException and rethrown.
    try {
      is = (InputStream) AccessController.doPrivileged(new OpenUrlStreamAction(url));
    }
    catch (PrivilegedActionException e) {
      throw (IOException) e.getException();
    }
    
    if (is != null) {
      BufferedInputStream bis = new BufferedInputStream(is);
      try {
        Properties fileProperties = new Properties();
        fileProperties.load(bis);
        return fileProperties;
      } finally {
        // Closing the buffered stream also closes the underlying one, including when load throws.
        bis.close();
      }
    }
    
    return null;
  }

  /**
   * Turns a missing class into NoClassDefFoundError, so callers need not catch a checked
   * exception.
   */
  static Class forName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      NoClassDefFoundError er = new NoClassDefFoundError(e.getMessage());
      throw er;
    }
  }
}
