/*
 * Keeps the process-wide map of registered applications, keyed by application id. The map is
 * filled first from per-application directories on disk when the class loads, and later from
 * deployments seen at run time. registerFromFile and registerWar both funnel into registerVersion,
 * which decides whether to start, restart, recreate, extend or skip an application. Map access
 * goes through methods synchronized on the class, and register fires a start event through
 * EventDispatcher.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelServletContext;

public class ApplicationRegistry {
  /**
   * Insertion-ordered, so getApplicationNames lists applications in registration order; all access
   * is guarded by the class monitor.
   */
  private static final Map applications = new LinkedHashMap();

  static {
    // Runs once at class loading, so every application directory that holds an application.info
    // file is registered before any caller uses the registry.
    scanApplicationsOnDisk();
  }

  public static String[] getApplicationNames() {
    Set apps = copyNames();
    return (String[]) apps.toArray(new String[apps.size()]);
  }
  
  /**
   * Reports whether any registered application lists moduleName among its modules; it walks a
   * snapshot copy, so the hasModule calls run over a stable list.
   */
  private static boolean isClaimed(String moduleName) {
    for (Iterator it = copyApplications().iterator(); it.hasNext();) {
      RebelApplication parent = (RebelApplication) it.next();
      if (parent.hasModule(moduleName)) return true;
    }
    return false;
  }

  private static synchronized Set copyNames() {
    return new LinkedHashSet(applications.keySet());
  }

  private static synchronized Collection copyApplications() {
    return new ArrayList(applications.values());
  }

  /**
   * Rejects a duplicate id rather than replacing it, so a restart must go through
   * removeApplication first.
   */
  public static synchronized void register(RebelApplication application) {
    String appName = application.getApplicationId();
    if (applications.containsKey(appName)) {
      throw new IllegalStateException("Application '" + appName + "' already registered.");
    }
    // register new running application
    applications.put(appName, application);
    if (RebelLog.isEnabled()) RebelLog.log("Registered application '" + appName + "'.");
    // send notification about registration
    EventDispatcher.fireApplicationStart(application);
  }

  public static synchronized RebelApplication getApplication(String appName) {
    return (RebelApplication) applications.get(appName);
  }

  public static synchronized void removeApplication(String appName) {
    if (applications.remove(appName) == null) {
      throw new IllegalStateException("Application '" + appName + "' not found.");
    }
    if (RebelLog.isEnabled()) RebelLog.log("Unregistered application '" + appName + "'.");
  }

  public static DeployMetadata registerFromFile(File file, DeploymentInfo info) {
    ConfigChecks.requireEnabled();
    String type = MetadataReader.readType(file);
    if (RebelLog.isEnabled()) {
      RebelLog.log("Trying to register " + type + " '" + file + "'.");
    }
    DeployMetadata metadata = MetadataReader.readMetadata(file);
    if (metadata == null) return null;
    registerVersion(type, metadata, SourceUtils.createSource(file, type), info);
    return metadata;
  }

  public static void registerWar(DeployMetadata metadata, RebelServletContext context) {
    ConfigChecks.requireEnabled();
    registerVersion("WAR", metadata, SourceUtils.createServletSource(context), null);
  }
  
  /**
   * A null info marks a live deployment, and a non-null info marks a version read back from a
   * file. Example: a known application that is not deployed receives version "2" as a deployment;
   * if its directory still exists it is started in place, otherwise it is removed and rebuilt from
   * the metadata. A known application in any other state gets "2" added as a stored version unless
   * it is already present, and if it is live, ManagedApplication.stop is called on it.
   */
  public static synchronized void registerVersion(String type, DeployMetadata metadata, ApplicationSource source, DeploymentInfo info) {
    String appName = metadata.getAppName();
    String version = metadata.getVersion();
    boolean isDeploy = info == null;
    RebelApplication app = getApplication(appName);
    if (version == null) {
      // skip if no version found
      RebelLog.log("Skippping registration of application '" + appName + "' with no version " +
          "(it's probably a module of another application).");
    } else if (app != null) {
      if (!app.isDeployed() && isDeploy) {
        File dir = AppDirectories.getAppDir(appName);
        if (dir.exists()) {
          if (app.start(metadata, source)) {
            EventDispatcher.fireApplicationUpdate(app);
          }
        } else {
          RebelLog.log("Application directory '" + dir + "' has been deleted.");
          // recreate the application
          removeApplication(appName);
          RebelApplication removed = new RebelApplication(appName, type);
          if (removed.start(metadata, source)) {
            register(removed);
          }
        }
      } else {
        // deploy new version
        if (app.hasVersion(version)) {
          RebelLog.log("Skippping registration of application '" + appName + "' duplicate version '" + version + "'.");
        } else {
          app.addVersion(version, source, info);
          if (isDeploy) {
            RebelLog.error(new IllegalStateException("Application '" + appName + "' has new deployed version '" + version + "'."));
            EventDispatcher.fireApplicationUpdate(app);
          }
        }
        if (app.isDeployed()) {
          ManagedApplication current = app.getLiveApplication();
          current.stop();
        }
      }
    } else if (isClaimed(appName)) {
      RebelLog.log("Skippping registration of application '" + appName + "' as it's a module of another application.");
    } else {
      // new application
      app = new RebelApplication(appName, type);
      // A deployed new application is registered only if start succeeds; a version read from a
      // file is stored first and registered without starting.
      if (isDeploy) {
        // create now
        if (app.start(metadata, source)) {
          register(app);
        }
      } else {
        // complete later
        app.addVersion(version, source, info);
        register(app);
      }
    }
  }

  public static void unregister(String appName) {
    if (RebelLog.isEnabled()) {
      RebelLog.log("Trying to unregister '" + appName + "'.");
    }
    RebelApplication application = getApplication(appName);
    if (application != null) application.stop();
  }
  
  private static void scanApplicationsOnDisk() {
    try {
      File base = AppDirectories.getBaseDir();
      // listFiles returns null when the base directory is missing or unreadable, which leaves the
      // registry empty.
      File[] list = base.listFiles();
      if (list != null) {
        for (int i = 0; i < list.length; i++) {
          scanDirectory(list[i]);
        }
      }
    } catch (Exception e) {
      RebelLog.echoPrefix("Could not scan applications on disk:");
      RebelLog.errorEcho(e);
    }
  }
  
  private static void scanDirectory(File appDir) {
    // Failures are caught per directory, so one broken application does not stop the scan of the
    // others.
    try {
      File info = new File(appDir, "application.info");
      if (info.exists()) {
        register(new RebelApplication(info));
      }
    } catch (Exception e) {
      RebelLog.echoPrefix("Could not scan application directory '" + appDir + "':");
      RebelLog.errorEcho(e);
    }
  }
}
