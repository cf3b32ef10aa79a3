/*
 * Resolves configuration values by asking system properties first and then one merged static
 * Properties table. The static initializer fills the table once: first a jrebel.properties
 * resource from the system class path, then a main file and a pushable file, each located by
 * findPropertiesFile. Because each load goes through putAll, a later source replaces any key that
 * an earlier source already set. A file whose rebel.properties.version is missing or "1" is
 * dropped as a whole, and a warning is echoed. saveProperties writes only the pushable set, to the
 * path remembered at startup or to one chosen on the first save.
 */
package com.talnolio.javarebel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.security.AccessController;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * JRebel properties handling.
 */
public class RebelProperties {

  /**
   * Merged table of every accepted source; putAll means the last source to supply a key wins.
   */
  private static final Properties properties = new Properties();
  /**
   * Absolute path of the pushable file, set at startup when the file is found or by the first
   * saveProperties call; later saves reuse it.
   */
  private static String pushablePath;
  /**
   * When config checks are enabled and nothing has assigned this yet, the initializer loads it by
   * name.
   */
  static Class agentClass;

  static {
    // Runs first, so values from the file system loaded next override class path values with the
    // same key.
    loadSystemProperties();

    // A system property named rebel.properties can point at the file; otherwise jrebel.properties
    // is searched for in the default directories.
    File propertiesFile = findPropertiesFile("rebel.properties", "jrebel.properties");
    if (propertiesFile == null) {
      RebelLog.log("No rebel properties found from file system.");
    }
    else {
      loadPropertiesFile(propertiesFile);
    }

    // Loaded after the main file, so pushable keys replace main-file keys with the same name.
    File pushableFile = findPropertiesFile("rebel.properties.pushable", "jrebel.properties.pushable");
    if (pushableFile == null) {
      RebelLog.log("No pushable rebel properties found from file system.");
    }
    else {
      // The path is remembered even if the file turns out to be legacy and is not loaded, so a
      // later save still overwrites this file.
      pushablePath = pushableFile.getAbsolutePath();
      loadPropertiesFile(pushableFile);
    }

    if (ConfigChecks.isEnabled()) {
      if (agentClass == null) {
        try {
          agentClass = Class.forName("com.talnolio.javarebel.RebelPropertiesSync");
        }
        catch (ClassNotFoundException e) {
          // A missing sync class is rethrown as an Error, which makes initialization of
          // RebelProperties itself fail.
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      agentClass.getName();
    }
  }

  /**
   * Get property from system properties, then from {@link #properties}.
   */
  public static String getProperty(String key) {
    // A system property always wins over a file value for the same key.
    String property = getSystemProperty(key);

    if (property == null && properties != null) {
      property = properties.getProperty(key);
    }

    return property;
  }

  /**
   * Get property from system properties only.
   */
  private static String getSystemProperty(final String key) {
    // Runs the read inside doPrivileged, so a security manager checks this class's permissions
    // rather than those of every caller on the stack.
    return (String)AccessController.doPrivileged(new SystemPropertyAction(key));
  }

  /**
   * Get property from system properties, then from {@link #properties}.
   *
   * @return found property or default value if it was not found.
   */
  public static String getPropertyOrDefault(String key, String defaultValue) {
    String property = getProperty(key);
    return property == null ? defaultValue : property;
  }

  /**
   * Get int property from system properties, then from {@link #properties}.
   *
   * @return value or default if it was not found or was not integer.
   */
  public static int getIntProperty(String key, int defaultValue) {
    String value = getProperty(key);
    if (value == null) {
      return defaultValue;
    }

    try {
      // Any unparsable text falls back to the default: "12a", "" and " 5" with a leading space all
      // return defaultValue.
      return Integer.parseInt(value);
    }
    catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /**
   * Returns true if value for given property is "true".
   */
  public static boolean isPropertyTrue(String key) {
    String property = getProperty(key);
    // The comparison ignores case, so "TRUE" and "True" are true, while "yes" or "1" are false.
    return isTrueString(property);
  }


  public static boolean getBooleanProperty(String key, boolean defaultValue) {
    String property = getProperty(key);
    // The default applies only to an absent key; a present value such as "yes" gives false even
    // when defaultValue is true.
    return property == null ? defaultValue : isPropertyTrue(key);
  }

  /**
   * Add all values from given properties to {@link #properties}.
   */
  public static void addProperties(Properties props, String source) {
    // Overwrites existing keys, then logs only the newly added set, sorted.
    properties.putAll(props);
    logProperties("Rebel properties loaded from " + source + ":", props);
  }

  /**
   * Load {@link #properties} from the system class path resource.
   */
  private static void loadSystemProperties() {
    // Looked up through the system class loader only; when the resource is absent, nothing is
    // added.
    URL systemProperties = ClassLoader.getSystemResource("jrebel.properties");
    if (systemProperties == null) {
      return;
    }

    Properties props = loadPropertiesFromUrl(systemProperties);
    addProperties(props, systemProperties.toString());
  }

  /**
   * Load properties from file and add them to {@link #properties}.
   */
  private static void loadPropertiesFile(File f) {
    Properties props = loadProperties(f);

    // A legacy file contributes no keys at all; none of its values are merged.
    if (isLegacyVersion(props)) {
      printAgentSettingsWarning();
      return;
    }

    addProperties(props, f.toString());
  }

  private static void printAgentSettingsWarning() {
    RebelLog.echo();
    RebelLog.echo("*************************************************************");
    RebelLog.echo("  Your changes to Agent Settings are currently ignored.");
    RebelLog.echo("  Please open Agent Settings to update the configuration ");
    RebelLog.echo("  to the latest version. ");
    RebelLog.echo("*************************************************************");
    RebelLog.echo();
  }

  private static boolean isTrueString(String property) {
    return property != null && property.equalsIgnoreCase("true");
  }

  public static Properties loadProperties(File f) {
    BufferedInputStream is = null;
    try {
      is = new BufferedInputStream(new FileInputStream(f));
      return readProperties(is);
    }
    catch (IOException e) {
      // IO failures become unchecked; during static initialization, this makes class
      // initialization fail.
      throw new RuntimeException("Could not load properties from '" + f + "'", e);
    }
    finally {
      StreamUtil.close(is);
    }
  }

  private static Properties loadPropertiesFromUrl(URL url) {
    InputStream is = null;
    try {
      is = ResourceUtil.asInputStream(url);
      return readProperties(is);
    }
    catch (IOException e) {
      throw new RuntimeException("Could not load properties from '" + url + "'", e);
    }
    finally {
      StreamUtil.close(is);
    }
  }

  /**
   * Save props to file.
   */
  public static void saveProperties(Properties props, String property, String def) {
    // Any name other than the pushable set is refused after a log line, and nothing is written.
    if(! "rebel.properties.pushable".equals(property)){
      RebelLog.log("Won't overwrite not pushable properties");
      return;
    }
    // A null default name becomes jrebel.properties.pushable, the same default used at startup.
    if(def==null && "rebel.properties.pushable".equals(property)){
      def = "jrebel.properties.pushable";
    }


    File f = null;
    // On a first save with no pushable file found at startup, the search runs again; if that also
    // fails, a file in the app data directory is used.
    if (pushablePath == null) {
      f = findPropertiesFile(property, def);
      if (f == null) {
        f = new File(WorkDirectory.getAppDataDirectory(), "lr-center-pushable.properties");
      }
      pushablePath = f.getAbsolutePath();
    }
    else {
      f = new File(pushablePath);
    }


    BufferedOutputStream os = null;
    try {
      // FileOutputStream truncates the target, so the file afterwards holds exactly props and no
      // earlier keys.
      os = new BufferedOutputStream(new FileOutputStream(f));
      // A null comment writes no comment line of its own; store still writes its timestamp line.
      props.store(os, null);
      RebelLog.log("Properties saved to '" + f + "'.");
    }
    catch (IOException e) {
      // Save failures are logged, not thrown, so callers cannot tell success from failure.
      RebelLog.log("Could not save properties to '" + f + "':");
      RebelLog.error(e);
    }
    finally {
      StreamUtil.close(os);
    }
  }

  /**
   * Read properties from given input stream.
   */
  private static Properties readProperties(InputStream is) throws IOException {
    Properties props = new Properties();
    props.load(is);
    return props;
  }

  /**
   * Search order: an explicit path from the system property, then conf/defaultName next to the
   * agent jar, then defaultName next to the jar, then the rebel.metadata.path directory. With no
   * jar, "." stands in for the jar's directory.
   */
  private static File findPropertiesFile(String property, String defaultName) {
    String path = getSystemProperty(property);
    if (path != null) {
      File f = new File(path);
      // The explicit path only has to exist, so a directory passes here, unlike the isFile checks
      // below.
      if (f.exists()) {
        return f;
      }
      // A wrong explicit path is only logged; the search continues with the default locations.
      RebelLog.log("The file does not exist at the specified path: " + path);
    }

    File jrJar = AgentLocation.getJarFile();

    File confDir;
    if (jrJar == null) {
      confDir = new File(".");
    } else {
      confDir = jrJar.getParentFile();
    }

    confDir = new File(confDir, "conf");

    File f = new File(confDir, defaultName);
    if (f.isFile())
      return f;

    File parentDir;
    if (jrJar == null) {
      parentDir = new File(".");
    } else {
      parentDir = jrJar.getParentFile();
    }

    f = new File(parentDir, defaultName);
    if (f.isFile())
      return f;

    String metadataPath = getSystemProperty("rebel.metadata.path");
    if (metadataPath != null) {
      f = new File(metadataPath, defaultName);
      if (f.isFile())
        return f;
    }

    return null;
  }

  private static boolean isLegacyVersion(Properties props) {
    String version = props.getProperty("rebel.properties.version");
    // A missing version counts as legacy, as does "1"; any other value, such as "2", is accepted.
    return version == null || "1".equals(version);
  }

  private static void logProperties(String title, Map props) {
    // Skips all formatting work when logging is off.
    if (!RebelLog.isEnabled()) {
      return;
    }

    try {
      StringWriter writer = new StringWriter();
      BufferedWriter wr = new BufferedWriter(writer);

      wr.write(title);
      wr.newLine();

      Map props1 = props;
      try {
        // The TreeMap sorts keys for readable output; non-comparable keys make it throw, and the
        // unsorted map is printed instead.
        props1 = new TreeMap(props);
      } catch (Exception ignored) {
        RebelLog.error(ignored);
      }

      for (Iterator i = props1.entrySet().iterator(); i.hasNext();) {
        Map.Entry entry = (Map.Entry) i.next();
        wr.write(entry.getKey() + "=" + entry.getValue());
        wr.newLine();
      }
      wr.flush();

      RebelLog.log(writer.getBuffer().toString());
    } catch (Throwable t) {
      RebelLog.error(t);
    }
  }
}
