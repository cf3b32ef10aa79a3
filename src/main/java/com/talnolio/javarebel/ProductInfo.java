/*
 * Reads the agent's settings once, during class initialization, from RebelProperties and system
 * properties into static fields and serves them through static getters; several getters combine a
 * setting with a live capability check, so their answers can change after startup. Static blocks
 * and field initializers run in textual order: logging properties first, then most fields, then
 * the second static block, which reflects ClassLoader.defineClass, probes whether a generated
 * class passes verification, fixes productName and calls RebelLog.initialize. The flags
 * initialized, reloadTriggered and reloadRequested are volatile and set by callers, and cacheDir
 * is resolved lazily under the class lock.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The source of globally available information.
 */
public class ProductInfo implements ExcludedNames {

  static {
    // Route the bundled commons-logging to SimpleLog and switch it off
    System.setProperty("com.talnolio.bundled.org.apache.commons.logging.Log", "com.talnolio.bundled.org.apache.commons.logging.impl.SimpleLog");
    // Both properties are set before any field initializer below runs, since static initialization
    // follows textual order, and so before RebelProperties is first read and before
    // RebelLog.initialize is called.
    System.setProperty("com.talnolio.bundled.org.apache.commons.logging.simplelog.defaultlog", "off");
  }

  private static final long startTime = System.currentTimeMillis();

  /**
   * True only if the runtime name of this class ends with RebelConfiguration; for
   * com.talnolio.javarebel.ProductInfo it is false.
   */
  private static final boolean rebelConfigurationMode = ProductInfo.class.getName().endsWith("RebelConfiguration");

  /**
   * Set to true by the second static block only after the generated class has been defined,
   * initialized and had its methods fetched; a VerifyError or a failed definition leaves it false.
   */
  private volatile static boolean unverifiableLoaded = false;

  private static final boolean fastBoot = RebelProperties.getBooleanProperty("rebel.fast_boot", true);
  private static final boolean shortNames = RebelProperties.getBooleanProperty("rebel.short_names", true);
  private static final boolean exitEval = RebelProperties.isPropertyTrue("rebel.exit_eval");
  private static final boolean renameThis = RebelProperties.getBooleanProperty("rebel.rename_this", true);
  private static final boolean loadEmbeddedPlugins = RebelProperties.getBooleanProperty("rebel.load_embedded_plugins", true);
  private static final boolean checkBytecode = RebelProperties.getBooleanProperty("rebel.check_bytecode", false);
  private static final boolean transformStackTrace = RebelProperties.getBooleanProperty("rebel.transform_stack_trace", true);

  private static final int resourceLruSize = RebelProperties.getIntProperty("rebel.resource_lru", 10);
  private static final int statsTime = RebelProperties.getIntProperty("rebel.stats.time", -1);
  private static final boolean resourceCacheEnabled = RebelProperties.getBooleanProperty("rebel.resource_cache", true);
  private static final boolean fatalPluginLoading = RebelProperties.getBooleanProperty("rebel.fatal_plugin_loading", false);
  /**
   * isJRebel reads the package specification title, so statistics stay off unless that title is
   * exactly jrebel, whatever rebel.stats says.
   */
  private static final boolean statsEnabled = isJRebel() && RebelProperties.getBooleanProperty("rebel.stats", true);
  private static final boolean usageReporting = RebelProperties.getBooleanProperty("rebel.usage_reporting", true);
  private static final boolean honourSetAccessibleFalse = RebelProperties.getBooleanProperty("rebel.honour_set_accessible_false", false);
  private static final boolean filterMissingTypes = RebelProperties.getBooleanProperty("rebel.filter_missing_types", false);
  private static final boolean tempReuse = RebelProperties.getBooleanProperty("rebel.temp_reuse", true);

  private static boolean fastModifiers = RebelProperties.getBooleanProperty("rebel.fast_modifiers", true);
  private static boolean allowClassRename = RebelProperties.getBooleanProperty("rebel.allow_class_rename", true);
  private static boolean redefineClass = RebelProperties.getBooleanProperty("rebel.redefine_class", true);
  private static boolean hotswap = RebelProperties.getBooleanProperty("rebel.hotswap", true);
  private static boolean magicAccessor = RebelProperties.getBooleanProperty("rebel.magic_accessor", true);
  private static boolean isolateGeneratedClasses = RebelProperties.getBooleanProperty("rebel.isolate_generated_classes", false);
  private static boolean changeClassModifiers = RebelProperties.getBooleanProperty("rebel.change_class_modifiers", false);
  private static boolean pollClassChanges = RebelProperties.getBooleanProperty("rebel.poll_class_changes", false);
  private static boolean ignoreWebInfLib = RebelProperties.getBooleanProperty("liverebel.ignore_webinflib", false);

  // LiveRebel agent-related parameters
  private static boolean updateAgent = isLiveRebelAgent() && RebelProperties.getBooleanProperty("liverebel.update_agent", false);
  private static boolean touchUnchanged = RebelProperties.getBooleanProperty("liverebel.touch_unchanged", false);
  /**
   * updateAgent must stay declared above this line and above publicClassCache, because their
   * getBooleanProperty calls take its value; it can only be true for the lr-agent specification
   * title.
   */
  private static boolean hideAgentClasspath = RebelProperties.getBooleanProperty("rebel.hide_agent_classpath", updateAgent);
  private static boolean preloadAgentClasses = RebelProperties.getBooleanProperty("rebel.preload_agent_classes", updateAgent);
  /**
   * Like updateAgent, this argument depends on the lr-agent specification title.
   */
  private static boolean logRoll = RebelProperties.getBooleanProperty("rebel.log.roll", isLiveRebelAgent());
  private static boolean publicClassCache = RebelProperties.getBooleanProperty("rebel.public_class_cache", updateAgent);

  private static final String license = RebelProperties.getProperty("rebel.license");
  private static final String logFile = RebelProperties.getProperty("rebel.log.file");
  private static final String logSetting = RebelProperties.getProperty("rebel.log");
  private static final boolean logRequest = RebelProperties.getBooleanProperty("rebel.log.request", false);
  private static final boolean logStdout = RebelProperties.getBooleanProperty("rebel.log.stdout", true);
  private static final boolean logTrace = RebelProperties.getBooleanProperty("rebel.log.trace", false);
  private static final boolean disableUpdate = RebelProperties.getBooleanProperty("rebel.disable_update", false);
  private static final boolean jnotify = RebelProperties.getBooleanProperty("rebel.jnotify", false);
  private static final boolean macJava6 = RebelProperties.getBooleanProperty("rebel.mac_java6", true);

  // Properties maintained by the framework

  /** Indicator that JRebel is initialized. */
  private static volatile boolean initialized = false;
  private static volatile boolean reloadBundles = RebelProperties.getBooleanProperty("rebel.reload_bundles", true);

  private static final boolean serialization = RebelProperties.getBooleanProperty("rebel.serialization", true);

  // System paths

  private static final File metadataDir = toFileOrNull(System.getProperty("rebel.metadata.path"));
  /**
   * A dot-prefixed directory in the user's home named after the package specification title, e.g.
   * title jrebel gives <home>/.jrebel; a null title yields .null, since string concatenation
   * prints null.
   */
  private static final File userHomeDir = new File(System.getProperty("user.home"), "." + getSpecificationTitle2());
  private static final String vmVersion = System.getProperty("java.vm.version");
  private static final boolean isIbmJvm = "IBM Corporation".equals(System.getProperty("java.vm.vendor"));
  private static final boolean isJRockit = System.getProperty("java.vm.name").indexOf("JRockit") != -1;
  /**
   * A lexicographic string comparison: R27.6 is less than R28, so this is true, while R28.1 is
   * not, so this is false.
   */
  private static final boolean rockitR28 = isJRockit && vmVersion.compareTo("R28") < 0;
  private static final File tmpDir = new File(System.getProperty("java.io.tmpdir"));
  private static File cacheDir = null;
  private static boolean cacheDirResolved = false;

  /**
   * Math.max raises anything below 100 to 100: 50 gives 100, 500 stays 500.
   */
  private static final long heartbeatFrequency = Math.max(RebelProperties.getIntProperty("rebel.heartbeat_frequency", 500), 100);

  private static volatile boolean reloadTriggered = RebelProperties.getBooleanProperty("rebel.trigger_reload", false);

  /**
   * Holds the protected ClassLoader.defineClass(String, byte[], int, int). The second static block
   * reflects it and makes it accessible so it can be invoked on the system class loader.
   */
  private static volatile Method defineClassMethod;

  private static final String productName;

  static {
    try {
      defineClassMethod = ClassLoader.class.getDeclaredMethod("defineClass",
              new Class[] { String.class, byte[].class, Integer.TYPE, Integer.TYPE });
      defineClassMethod.setAccessible(true);
    } catch (NoSuchMethodException e) {
      RebelLog.errorEcho(e);
    }

    try {
      Class cls = null;
      // With a system class loader, the generated bytes are defined into it directly; without one,
      // the class is looked up by name through the loader of this class.
      if (ClassLoader.getSystemClassLoader() != null) {
        byte[] bytecode = UnverifiableClassGenerator.generateBytes();
        // define the generated class in the system class loader and initialize it
        try {
          cls = (Class) defineClassMethod.invoke(ClassLoader.getSystemClassLoader(),
                  new Object[] { "com.talnolio.javarebel.unverifiable.Unverifiable",
                                bytecode, new Integer(0), new Integer(bytecode.length) });
          // Defining a class does not initialize it. forName with initialize=true forces linking
          // and static initialization, where a VerifyError surfaces, escapes the two inner catches
          // and reaches the outer one.
          Class.forName("com.talnolio.javarebel.unverifiable.Unverifiable", true, cls.getClassLoader());
        } catch (IllegalAccessException e) {
          RebelLog.errorEcho(e);
        } catch (InvocationTargetException e) {
          RebelLog.errorEcho(e);
        }
      } else {
        cls = Class.forName("com.talnolio.javarebel.unverifiable.Unverifiable");
      }
      // cls stays null when invoke failed with one of the caught exceptions, so unverifiableLoaded
      // stays false.
      if (cls != null) {
        cls.getDeclaredMethods();
        unverifiableLoaded = true;
      }
    } catch (VerifyError e) {
      // the class was rejected by the verifier; unverifiableLoaded stays false
    } catch (ClassNotFoundException e) {
      // Thrown by a forName call; the error is logged and unverifiableLoaded stays false.
      RebelLog.errorEcho(e);
    }

    // Any title other than lr-agent, null included, names the product JRebel.
    productName = isLiveRebelAgent() ? "LiveRebel" : "JRebel";
    // Called last, after every field declared above has its value.
    RebelLog.initialize();
  }

  public static long getStartTime() {
    return startTime;
  }

  public static boolean isRebelConfiguration() {
    return rebelConfigurationMode;
  }

  public static boolean canFastBoot() {
    // canRedefineClass already requires fastBoot, so this is false whenever fastBoot is. Otherwise
    // a triggered reload disables fast boot only while redefinition is unavailable: with fastBoot
    // on, a reload triggered and markInitialized not yet called, the result is false.
    return canRedefineClass() ? true : fastBoot && !reloadTriggered;
  }

  public static boolean isReloadTriggered() {
    return reloadTriggered;
  }

  public static boolean isFastBoot() {
    return fastBoot;
  }

  public static boolean isStatsEnabled() {
    return statsEnabled;
  }

  public static boolean isUsageReporting() {
    return usageReporting;
  }

  public static boolean isUnverifiableLoaded() {
    return unverifiableLoaded;
  }

  public static boolean isLoadEmbeddedPlugins() {
    return loadEmbeddedPlugins;
  }

  public static boolean isFatalPluginLoading() {
    return fatalPluginLoading;
  }

  public static void triggerReload() {
    reloadTriggered = true;
  }

  public static void requestReload() {
    reloadRequested = true;
  }

  /**
   * Independent of reloadTriggered: it does not affect canFastBoot, and as a public field it can
   * also be written directly.
   */
  public volatile static boolean reloadRequested = false;

  public static boolean isReloadRequested() {
    return reloadRequested;
  }

  public static boolean isRenameThis() {
    return renameThis;
  }

  public static boolean isReloadBundles() {
    return reloadBundles;
  }

  public static boolean isCheckBytecode() {
    return checkBytecode;
  }

  public static boolean isTransformStackTrace() {
    return transformStackTrace;
  }

  public static boolean isHonourSetAccessibleFalse() {
    return honourSetAccessibleFalse;
  }

  public static boolean isSerialization() {
    return serialization;
  }

  public static boolean isFilterMissingTypes() {
    return filterMissingTypes;
  }

  public static boolean isTempReuse() {
    return tempReuse;
  }

  public static boolean isFastModifiers() {
    return fastModifiers;
  }

  public static boolean isAllowClassRename() {
    return allowClassRename;
  }

  public static boolean isHideAgentClasspath() {
    return hideAgentClasspath;
  }

  public static boolean isPreloadAgentClasses() {
    return preloadAgentClasses;
  }

  public static boolean isPublicClassCache() {
    return publicClassCache;
  }

  public static boolean isUpdateAgent() {
    return updateAgent;
  }

  public static boolean isTouchUnchanged() {
    return touchUnchanged;
  }

  public static boolean isLogRoll() {
    return logRoll;
  }

  public static boolean canRedefineClass() {
    // Re-evaluated on each call. It is false before markInitialized, false when rebel.fast_boot is
    // off, and false on a JRockit whose version starts with R28. ClassRedefiner.isAvailable is
    // consulted only when all earlier terms hold.
    return redefineClass && fastBoot && isInitialized() && !isJRockitR28() && ClassRedefiner.isAvailable();
  }

  public static boolean canHotswap() {
    return hotswap && canRedefineClass();
  }

  public static boolean canUseMagicAccessor() {
    return magicAccessor && MagicAccessorTest.isMagicAccessorAvailable();
  }

  public static boolean canIsolateGeneratedClasses() {
    // Also requires canUseMagicAccessor, so rebel.isolate_generated_classes and
    // rebel.magic_accessor must both be on and the accessor must be available.
    return isolateGeneratedClasses && canUseMagicAccessor();
  }

  public static boolean canChangeClassModifiers() {
    return changeClassModifiers && ReflectionHelper.canChangeClassModifiers();
  }

  public static void markInitialized() {
    // Once set, canRedefineClass and the methods built on it may start returning true; nothing in
    // this class resets the flag.
    initialized = true;
  }

  public static boolean isInitialized() {
    return initialized;
  }

  /** Runs the static initializer (configuration, logging) and marks the agent initialized. */
  public static void init() {
    markInitialized();
  }

  public static String getBaseName() {
    return getSpecificationTitle2();
  }

  public static String getFileBase() {
    return getBaseName();
  }

  public static File getBootstrapDir() {
    return getMetadataDir();
  }

  public static boolean isHotSwapEnabled() {
    return canHotswap();
  }

  /**
   * This method and isClassRecordingEnabled return the raw rebel.redefine_class setting, unlike
   * canRedefineClass, so they ignore fast boot, initialization and JVM checks.
   */
  public static boolean isRedefineCountingEnabled() {
    return redefineClass;
  }

  public static boolean isClassRecordingEnabled() {
    return redefineClass;
  }

  public static boolean isGenericSignatureSupported() {
    return true;
  }

  public static boolean isModifiersFieldSupported() {
    return true;
  }

  public static String getImplementationTitle2() {
    // Package.getImplementationTitle returns null when the package declares no implementation
    // title.
    return ProductInfo.class.getPackage().getImplementationTitle();
  }

  public static String getSpecificationTitle2() {
    return ProductInfo.class.getPackage().getSpecificationTitle();
  }

  /**
   * An exact, case-sensitive match; a null title makes both this and isLiveRebelAgent false.
   */
  public static boolean isJRebel() {
    return "jrebel".equals(getSpecificationTitle2());
  }

  public static boolean isLiveRebelAgent() {
    return "lr-agent".equals(getSpecificationTitle2());
  }

  public static String getProductName() {
    return productName;
  }

  public static int getResourceLruSize() {
    return resourceLruSize;
  }

  public static boolean isResourceCacheEnabled() {
    return resourceCacheEnabled;
  }

  public static int getStatsTime() {
    return statsTime;
  }

  public static boolean isShortNames() {
    return shortNames;
  }

  public static boolean isExitEval() {
    return exitEval;
  }

  public static String getLicense() {
    return license;
  }

  public static String getLogFile() {
    return logFile;
  }

  public static String getLog() {
    return logSetting;
  }

  public static boolean isLogStdout() {
    return logStdout;
  }

  public static boolean isLogTrace() {
    return logTrace;
  }

  public static boolean isDisableUpdate() {
    return disableUpdate;
  }

  public static File getTmpDir() {
    return tmpDir;
  }

  public static File getMetadataDir() {
    return metadataDir;
  }

  /**
   * Picks the first writable directory of the metadata path, the user home directory and the temp directory.
   */
  public static synchronized File resolveCacheDir() {
    // The outcome is cached after the first call, even when it is null because no candidate was
    // writable, and writability is not checked again. With rebel.metadata.path unset, metadataDir
    // is null and the home directory is tried next.
    if (!cacheDirResolved) {
      if (metadataDir != null && metadataDir.canWrite()) {
        cacheDir = metadataDir;
      } else if (userHomeDir != null && userHomeDir.canWrite()) {
        cacheDir = userHomeDir;
      } else if (tmpDir != null && tmpDir.canWrite()) {
        cacheDir = tmpDir;
      }
      cacheDirResolved = true;
    }
    return cacheDir;
  }

  public static File getUserHomeDir() {
    return userHomeDir;
  }

  public static boolean isIbmJvm() {
    return isIbmJvm;
  }

  public static boolean isJRockit() {
    return isJRockit;
  }

  public static boolean isJRockitR28() {
    // Checked on every call with startsWith, so R28.1 matches here, whereas isRockitR28 returns
    // the precomputed less-than-R28 result, which is false for R28.1.
    return isJRockit && vmVersion.startsWith("R28");
  }

  public static boolean isRockitR28() {
    return rockitR28;
  }

  public static boolean isIbmRedefinable() {
    return isJRockit() && isInitialized() && canRedefineClass();
  }

  private static File toFileOrNull(String path) {
    // Returns null when the system property is unset, and resolveCacheDir then skips the metadata
    // directory.
    return path == null ? null : new File(path);
  }

  public static long getHeartbeatFrequency() {
    return heartbeatFrequency;
  }

  public static boolean shouldPollClassChanges() {
    // True when config checks are off, when redefinition is unavailable, or when
    // rebel.poll_class_changes forces it; before markInitialized, canRedefineClass is false, so
    // this returns true.
    return !ConfigChecks.isEnabled() || !canRedefineClass() || pollClassChanges;
  }

  public static boolean isJNotifyAvailable() {
    // Needs both the rebel.jnotify setting and an initialized JNotifyBridge.
    return jnotify && JNotifyBridge.isInitialized();
  }

  public static boolean isMacJava6() {
    return macJava6;
  }

  public static boolean isIgnoreWebInfLib() {
    return ignoreWebInfLib;
  }
}
