/*
 * Finds plugin jars, instantiates the plugin class each manifest names, and later starts plugins
 * on application class loaders. loadPlugins feeds URLs from the rebel.plugins property, from a
 * plugins directory beside the agent and, optionally, from jars embedded in the agent into
 * loadPlugin. loadPlugin fills the static plugins and pluginLoaders maps, keyed by plugin class
 * name. checkPlugins asks each loaded plugin to check its dependencies on a given loader and
 * combines the sources of those that pass. startPlugins and startPlugin run preinit when the start
 * is forced or isPluginEnabled allows it, and skip a class once its preinit has succeeded.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.jar.Manifest;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

/**
 * This class is responsible for locating the plugins, loading them and
 * starting them. It also verifies the digital signatures of plugins.
 * <p>
 * Plugins are started by:
 * <ol>
 * <li>Calling {@link Plugin#getId()} to get their unique identifier and checking whether the plugin is enabled.</li>
 * <li>If the plugin is enabled (or forced), calling {@link Plugin#preinit()}.</li>
 * </ol>
 * Dependencies are checked with {@link Plugin#checkDependencies(ClassLoader, ClassResourceSource)}.
 */
public class PluginChecker implements ExcludedNames {

  /**
   * Holds plugin instances keyed by the class name from the manifest; the first jar seen for a
   * name wins, because loadPlugin returns early on duplicates.
   */
  private static Map plugins = new HashMap();

  /**
   * Holds each plugin's UrlClassLoaderBase under the same key; checkPlugins reads it back to get
   * the plugin's resource source.
   */
  private static Map pluginLoaders = new HashMap();

  /**
   * Records started plugin classes; weak keys let an entry vanish once its Class is no longer
   * strongly reachable.
   */
  private static Map startedPlugins = Collections.synchronizedMap(new WeakHashMap());

  private static Set verifiedPlugins = new HashSet(); // verified plugin class names

  /**
   * Filled from plugin.properties and from plugins loaded with verify set to true.
   */
  private static Set enabledPlugins = new HashSet(); // enabled plugins

  static {
    final Properties pluginProperties = loadPluginProperties();

    if (pluginProperties == null) {
      RebelLog.log("Could not find plugin.properties - all plugins are disabled by default");
    } else {
      for (Iterator i = pluginProperties.entrySet().iterator(); i.hasNext();) {
        Map.Entry entry = (Map.Entry) i.next();
        String name = (String) entry.getKey();
        String value = (String) entry.getValue();
        // Substring test: a value such as 'true' or 'yes,true' enables the key, and any value
        // lacking that text does not.
        if (value.indexOf("true") != -1) {
          enabledPlugins.add(name);
        }
      }
    }
  }

  private static Properties loadPluginProperties() {
    Properties pluginProperties = null;
    InputStream in = null;
    // The file is read through the system class loader, so it must be on the system classpath; a
    // null stream leaves the result null.
    try {
      in = ClassLoader.getSystemResourceAsStream("plugins/plugin.properties");
      if (in != null) {
        pluginProperties = new Properties();
        pluginProperties.load(in);
      }
    } catch (Throwable t) {
      // A failure is echoed, not thrown, and the Properties object, if one was created, is still
      // returned.
      RebelLog.errorEcho(t);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          // ignore;
        }
      }
    }
    return pluginProperties;
  }

  /**
   * The set holds manifest class names, so only such a name can match.
   */
  public static boolean isVerified(String pluginId) {
    return verifiedPlugins.contains(pluginId);
  }

  public static void loadPlugins() {
    // Takes comma-separated file paths such as 'a.jar,b.jar'; entries are not trimmed, so ' b.jar'
    // keeps its leading space.
    String pluginPaths = RebelProperties.getProperty("rebel.plugins");
    if (pluginPaths != null) {
      String[] paths = pluginPaths.split(",");
      for (int i = 0; i < paths.length; i++) {
        try {
          URL url = new File(paths[i]).toURI().toURL();
          loadPlugin(url, true);
        } catch (MalformedURLException e) {
          // A malformed URL aborts the whole load rather than skipping one path.
          throw AgentLocation.errorEchoAndWrap(e);
        }
      }
    }

    File agentDir = AgentLocation.getClassDirectory();
    // The directory is a sibling of the agent class location: for /opt/r/lib/x it is
    // /opt/r/lib/plugins.
    File pluginsDir = new File(agentDir.getParentFile(), "plugins");
    if (pluginsDir.exists()) {
      File[] children = pluginsDir.listFiles();
      for (int i = 0; i < children.length; i++) {
        File child = children[i];
        // Only plain files ending in .jar are taken; subdirectories are not searched.
        if (child.isFile() && child.getName().endsWith(".jar")) {
          try {
            URL url = child.toURI().toURL();
            loadPlugin(url, true);
          } catch (MalformedURLException e) {
            throw AgentLocation.errorEchoAndWrap(e);
          }
        }
      }
    }

    // Embedded jars run last, so a class name already loaded from the property or the directory
    // keeps that copy.
    if (ProductInfo.isLoadEmbeddedPlugins()) {
      agentDir = AgentLocation.getClassDirectory();
      JarWalker.walk(agentDir, new JarEntryLoader(agentDir));
    }
  }

  static void loadPlugin(URL url, boolean verify) {
    // enterResource is paired with exitResource in the outer finally, so every early return below
    // still exits.
    RebelState.enterResource();
    try {
      UrlClassLoaderBase loader;
      try {
        loader = new UrlClassLoaderBase(url);
      } catch (Throwable t) {
        RebelLog.echoPrefix("Failed to read a plugin from " + url);
        RebelLog.errorEcho(t);
        return;
      }

      Resource manifest = loader.getSource().getLocalResource("META-INF/MANIFEST.MF");
      // Jars without a manifest are skipped silently.
      if (manifest == null) {
        return;
      }
      InputStream wrapper = new ByteArrayInputStream(manifest.getBytes());
      try {
        Manifest mf = new Manifest(wrapper);
        // Only a manifest whose main attributes name a plugin class makes the jar a plugin; other
        // jars fall through with nothing recorded.
        if (mf.getMainAttributes() != null && mf.getMainAttributes().getValue("JavaRebel-Plugin") != null) {
          String pluginName = mf.getMainAttributes().getValue("JavaRebel-Plugin");

          // A class name that is already registered keeps its first jar, and this jar is neither
          // verified nor instantiated.
          if (plugins.containsKey(pluginName)) {
            return;
          }

          // Signature checking runs for every plugin jar whatever the verify argument; a failed
          // check only leaves the name out of verifiedPlugins, and the plugin still loads.
          if (PluginSignatureVerifier.verify(url)) {
            verifiedPlugins.add(pluginName);
            RebelLog.log("Verified plugin '" + pluginName + "' from " + url);
          }

          try {
            RebelLog.log("Found dependent plugin '" + pluginName + "' from " + url);
            if (ProductInfo.isUnverifiableLoaded()) {
              // The class bytes are version-checked before loading, using the name as a resource
              // path, e.g. a.b.C becomes a/b/C.class.
              byte[] temp = loader.getResourceBytes(pluginName.replace('.', '/') + ".class");
              if (temp != null) {
                BytecodeTransformer.checkClassVersion(temp);
              }
            }
            // The class needs a public no-argument constructor; any failure here falls to the
            // catches below and nothing is registered.
            Plugin plugin = (Plugin) loader.loadClass(pluginName).newInstance();

            // verify only decides whether the plugin's id is enabled by default: it is true for
            // property and directory jars and false for embedded ones.
            if (verify) {
              String id = plugin.getId();
              enabledPlugins.add(id);

            }
            // Both maps are written together, so checkPlugins finds a loader for every registered
            // plugin.
            plugins.put(pluginName, plugin);
            pluginLoaders.put(pluginName, loader);
          } catch (UnsupportedClassVersionError e) {
            // A class version error is written as plain log lines, while other failures are
            // echoed.
            RebelLog.log("Failed to load a plugin from " + url + ": " + e.getMessage());
            RebelLog.log(e.getClass().getName() + ": " + e.getMessage());
          } catch (Throwable t) {
            RebelLog.echoPrefix("Failed to load a plugin from " + url);
            RebelLog.errorEcho(t);
          }
        }
      } catch (IOException e) {
        // A manifest that cannot be parsed aborts the caller with a wrapped exception instead of
        // skipping the jar.
        throw AgentLocation.errorEchoAndWrap(e);
      } finally {
        try {
          wrapper.close();
        } catch (IOException e) {
          RebelLog.error(e);
        }
      }
    } finally {
      RebelState.exitResource();
    }
  }

  public static PluginResult checkPlugins(ClassLoader cl, ClassResourceSource classResourceSource) {
    final List sources = new ArrayList();
    final Set pluginIds = new HashSet();
    // The loop iterates a HashMap, so the order of the combined sources is unspecified; a plugin
    // that throws is logged and left out.
    for (Iterator i = plugins.entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry) i.next();
      try {
        Plugin plugin = (Plugin) entry.getValue();
        if (checkDependencies(plugin, cl, classResourceSource)) {
          // Records the plugin class name, not its getId value.
          pluginIds.add(plugin.getClass().getName());
          sources.add(((UrlClassLoaderBase) pluginLoaders.get(entry.getKey())).getSource());
        }
      } catch (Throwable t) {
        RebelLog.echoPrefix("Failed to load a plugin from " + entry.getKey());
        RebelLog.errorEcho(t);
      }
    }

    ResourceSource source = MultiResourceSource.combineAll((ResourceSource[]) sources.toArray(new ResourceSource[0]));
    return new PluginResult(pluginIds, source);
  }

  public static Collection getPlugins() {
    // Returns a live view of the static map, not a copy.
    return plugins.values();
  }

  public static boolean isPluginEnabled(String id) {
    if (id == null) {
      return false;
    }
    // An explicit rebel.<id> property wins either way: for id spring, rebel.spring=false disables
    // it even if plugin.properties enables it; only when the property is unset does the enabled
    // set decide.
    String prop = RebelProperties.getProperty("rebel." + id);
    if (prop != null) {
      return RebelProperties.isPropertyTrue("rebel." + id);
    }

    return enabledPlugins.contains(id);
  }

  public static String[] formatMessage(String message) {
    // Wraps the message to 80-column lines before StringUtil.formatLines lays them out.
    String[] lines = TextUtil.wrapLines(message, 80);
    return StringUtil.formatLines(lines, JavaRebelOptions.F);
  }

  public static synchronized void startPlugin(ClassLoader cl, Class pluginClass, boolean flag) {
    // The method is synchronized, so the check and the later put cannot interleave across threads
    // for the same class.
    if (startedPlugins.containsKey(pluginClass)) {
      return;
    }

    // Recorded on every attempt, including ones that end without starting.
    ConfigLog.record("Plugin: " + pluginClass.getName());
    try {
      String name = pluginClass.getName();
      String jarFile = getPluginSource(pluginClass);
      Plugin plugin = (Plugin) pluginClass.newInstance();
      String id = null;
      try {
        // A plugin that lacks getId leaves id null, so isPluginEnabled returns false and only flag
        // can start it.
        id = plugin.getId();
      } catch (AbstractMethodError e) {
        // plugins without getId()
      }

      boolean shouldStart = flag || isPluginEnabled(id);

      if (shouldStart) {
        RebelLog.log("Started plugin " + name + " from " + jarFile + " in " + AgentLocation.identityToString(cl));
        plugin.preinit();
        // Marking after preinit means a class that failed or was disabled is tried again on the
        // next call.
        startedPlugins.put(pluginClass, Boolean.TRUE);
      }
    } catch (Throwable t) {
      RebelLog.echoPrefix("Failed to start a plugin " + pluginClass.getName());
      RebelLog.errorEcho(t);
    }
  }

  private static String getPluginSource(Class pluginClass) {
    // Any failure below keeps this placeholder; a jar URL is preferred over a file path.
    String pluginSource = "[unknown]";
    try {
      URL classURL = AgentLocation.getClassUrl(pluginClass);
      URL jar = CachedResource.unwrapJarUrl(classURL);
      if (jar != null) {
        pluginSource = jar.toString();
      } else {
        File classFile = AgentLocation.getJarFile(classURL);
        if (classFile != null) pluginSource = classFile.getPath();
      }
    } catch (Exception e) {
      // falls back to [unknown]
    }
    return pluginSource;
  }

  static Class integrationPluginClass;

  public static void startPlugins(ClassLoader cl, Set plugins) {
    // The class is resolved once and cached; if it is missing, the NoClassDefFoundError stops
    // startPlugins.
    if (integrationPluginClass == null) {
      try {
        integrationPluginClass = Class.forName("org.zeroturnaround.javarebel.integration.IntegrationPlugin");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }
    // The integration plugin is always forced on first, before any configured plugin.
    startPlugin(cl, integrationPluginClass, true);

    RebelState.enterResource();
    try {
      // An optional single plugin class named by rebel.plugin is loaded through cl and forced on;
      // if cl cannot find it, it is skipped silently.
      String pluginName = RebelProperties.getProperty("rebel.plugin");
      if (pluginName != null) {
        try {
          Class cls = cl.loadClass(pluginName);
          startPlugin(cl, cls, true);
        } catch (ClassNotFoundException e) {
          // ignore
        } catch (Throwable t) {
          RebelLog.echoPrefix("Failed to start a plugin " + pluginName);
          RebelLog.errorEcho(t);
        }
      }
    } finally {
      RebelState.exitResource();
    }

    // Here plugins is the Set parameter of class names, which shadows the static map.
    for (Iterator i = plugins.iterator(); i.hasNext();) {
      try {
        // let's check if plugin can be started on the supplied ClassLoader.
        String name = (String) i.next();
        Class cls = cl.loadClass(name);
        ClassLoader classloader = cls.getClassLoader();
        // Only classes defined by cl itself start here; a class found through a parent loader is
        // logged and skipped.
        if (classloader == cl) {
          startPlugin(cl, cls, false);
        } else {
          // let's log the reason, so that developer would know why the plugin
          // was not started
          if (RebelLog.isEnabled()) {
            RebelLog.log("Plugin " + name + " cannot be started on " + AgentLocation.identityToString(cl)
                + " as it is already loaded by " + AgentLocation.identityToString(classloader)
            );
          }
        }
      } catch (Throwable t) {
        // A failing name is logged and the loop moves on to the next one.
        RebelLog.echoPrefix("Failed to start plugins " + plugins);
        RebelLog.errorEcho(t);
      }

    }
  }

  private static boolean checkDependencies(Plugin plugin, ClassLoader cl, ClassResourceSource crs) {
    // The key is per loader, so isChecking can see a check in progress on that same loader.
    String key = dependencyCheckKey(cl);
    MonitorUtil.enter(key);
    try {
      boolean result = plugin.checkDependencies(cl, crs);
      if (RebelLog.isTraceEnabled()) {
        RebelLog.trace("Check dependencies for " + plugin.getClass() + " in " + AgentLocation.identityToString(cl)
            + " returned " + result
        );
      }
      return result;
    } finally {
      MonitorUtil.exit(key);
    }
  }

  /**
   * Asks MonitorUtil about the same key that checkDependencies enters and exits around
   * plugin.checkDependencies.
   */
  public static boolean isChecking(ClassLoader cl) {
    String key = dependencyCheckKey(cl);
    return MonitorUtil.isActive(key);
  }

  private static String dependencyCheckKey(ClassLoader cl) {
    return "Plugin.checkDependencies(" + AgentLocation.identityToString(cl) + ")";
  }

}
