/*
 * Controls one running, deployed application. The constructor settles which stored version is
 * active, unpacks or checks the application directory, builds the VersionChangeDispatcher plugin
 * chain and deploys the directory. Version switches follow prepare, then activate, then commit or
 * undo, with pendingVersion marking a switch in progress; redeploy and undeploy are refused while
 * one is pending. For WAR applications, URLs and the deployer come from the servlet context, read
 * once when the context appears and then kept current through listener callbacks, each change
 * firing an application update event.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.ApplicationDeployer;
import org.zeroturnaround.javarebel.RebelServletContext;

public class ManagedApplication implements ApplicationListener {
  private final RebelApplication application;
  private final Map urlMappings = new LinkedHashMap();
  private final Set mappedPaths = new HashSet();
  /**
   * Non-null only between prepare and commit or undo; volatile so that isPreparing sees it without
   * taking the lock.
   */
  private volatile String pendingVersion;
  private final VersionChangeDispatcher activationChain;
  private final List urls = new BytecodeProcessorList();
  /**
   * Starts as the shared no-op deployer and is replaced from the servlet context or by
   * onDeployerSet.
   */
  private ApplicationDeployer deployer = NoOpApplicationDeployer.instance;
  /**
   * Set once the servlet context has been read, so URLs and the deployer are taken from it only
   * once.
   */
  private volatile boolean contextScanned = false;
  /**
   * True only inside undeployQuietly, where it keeps stopAll from firing an update event.
   */
  private volatile boolean undeploying = false;

  public ManagedApplication(RebelApplication app, DeployMetadata liveRebel, ApplicationSource src) throws ApplicationLoadException {
    if (app == null) throw new IllegalArgumentException("Application is required");
    if (liveRebel == null) throw new IllegalArgumentException("liverebel.xml is required");
    application = app;
    
    // work out application versions
    String clusterName = liveRebel.getAppName();
    String version = liveRebel.getVersion();
    // The previously deployed version is read before the new one is recorded, so a change such as
    // "1" to "2" can be detected and the new version's archive unpacked.
    String oldVersion = application.getMetadata().getDeployedVersion();
    application.setDeployedVersion(version);

    String activeVersion = null;
    if (application.hasVersion(version)) {
      if (!version.equals(oldVersion)) {
        RebelLog.log("Deployed version was changed from " + getName() + " " + oldVersion + " to " + version);
        application.unpackVersion(version);
      }
      String lastActive = application.getActiveVersion();
      // The last active version is reused only if it is still stored, and only when the deployed
      // source matches the checksum stored for the deployed version's archive; a mismatch means
      // the files changed without a version bump, and loading is aborted.
      if (application.hasVersion(lastActive)) {
        activeVersion = lastActive;
        // make sure deployed files have not actually changed
        String srcChecksum = src.computeChecksum();
        String archiveChecksum = application.getVersion(version).getChecksum();
        if (!srcChecksum.equals(archiveChecksum)) {
          // The notice and change report are produced only when app.isFailed() is false.
          if (!app.isFailed()) {
            String location = src.getLocation();
            String notice = (location == null) ? "" : (" (" + location + ")");
            RebelLog.echo();
            RebelLog.echoPrefix("Could not manage versions of " + clusterName + notice + ": \n" +
                    "  Deployed application is changed without updating the version (" + version + "). \n" +
                    "  Please update the version in deployed " + "rebel.xml" + " and redeploy the application.");
            RebelLog.echo();
            reportChanges(src, notice);
          }
          throw new ApplicationLoadException();
        }
        RebelLog.log("Starting " + clusterName + " last active version " + lastActive + "...");
      } else {
        RebelLog.log("Unknown application '" + clusterName + "' working version '" + lastActive + "'.");
      }
    }
    
    activationChain = new VersionChangeDispatcher(clusterName);

    File dest = application.getAppDirectory();
    File prepareDir = AppDirectories.getPrepareDir(clusterName);
    File backupDir = AppDirectories.getBackupDir(clusterName);

    // setup activation phase callbacks
    activationChain.addPlugin(new DelayHandler());

    // register file change handlers
    ChangeSetHandler setHandler = new ChangeSetHandler(dest, prepareDir, backupDir);
    // Plugins are added in this order: delay handler, change set handler, its prepare handler,
    // force check and, for WAR only, request blocking; the prepare handler wraps the same change
    // set handler instance.
    activationChain.addPlugin(setHandler);
    activationChain.addPlugin(new PrepareChangesHandler(setHandler));

    activationChain.addPlugin(new ForceCheckPlugin());

    if (application.isWar()) {
      activationChain.addPlugin(new RequestBlockingPlugin());
    }

    // initialize external application by unpacking a managed copy
    if (activeVersion == null) {
      // Reached for an unknown deployed version or an unusable last active one: the managed
      // directory is rebuilt from the source and recorded as a stored version with its checksum,
      // the time it was added and this JVM's id.
      RebelLog.log("Starting " + clusterName + " new version " + version + "...");
      FileUtils.deleteDirectory(dest);
      src.unpackTo(dest);
      DeploymentInfo info = new DeploymentInfo();
      info.setChecksum(Checksum.computeChecksum(dest));
      info.setAdded(new Long(System.currentTimeMillis()));
      info.setServerDeployed(JvmInfo.jvmId);
      application.addVersion(version, src, info);
      activeVersion = version;
    }
    application.setActiveVersion(activeVersion);

    // Deploys the managed copy in the application directory, not the original source, sharing the
    // prepare directory with the change set handler.
    DirectoryDeployer.deployDirectory(this, application.getAppDirectory(), prepareDir);

    // update urls etc
    initFromServletContext();

    RebelLog.echoPrefix("Started " + clusterName + " " + activeVersion);
  }

  /**
   * Runs only with logging on: the source is unpacked into a temp dir and compared with the
   * working directory. Any error is logged rather than thrown, and the temp dir is removed either
   * way.
   */
  private void reportChanges(ApplicationSource src, String notice) {
    if (!RebelLog.isEnabled()) return;
    RebelLog.log("Comparing the working directory with deployment" + notice + "...");
    File tmpDir = TempFiles.tempFileFor("dumpChanges");
    try {
      long started = System.currentTimeMillis();
      // copy to temp dir for comparison
      src.unpackTo(tmpDir);
      ChangeTracker fileTracker = new ChangeTracker(tmpDir, application.getAppDirectory(), null);
      fileTracker.scan();
      long finished = System.currentTimeMillis();
      RebelLog.log(fileTracker.getChangeCount() + " changes found in " + (finished-started) + " ms");
      fileTracker.logChanges();
    } catch (Throwable e) {
      RebelLog.error(e);
    } finally {
      // cleanup temp dir
      FileUtil.deleteQuietly(tmpDir);
    }
  }

  /**
   * Retries the servlet context scan, which can find a context that did not exist when the
   * constructor ran, and fires an update only when the URLs or the deployer changed.
   */
  public void stop() {
    boolean hasInit = initFromServletContext();
    if (hasInit) {
      EventDispatcher.fireApplicationUpdate(application);
    }
  }

  /**
   * Returns true when the context added URLs or a custom deployer; non-WAR applications and a
   * missing context return false without marking the scan done, so a later call can try again.
   */
  private boolean initFromServletContext() {
    boolean hasUpdate = false;
    if (!contextScanned && application.isWar()) {
      RebelServletContext context = getServletContext();
      if (context != null) {
        contextScanned = true; // will accept context only once

        // register urls collected for the context
        List managedUrls = ServerIntegrationImpl.urlsFor(context);
        if (managedUrls != null && !managedUrls.isEmpty()) {
          urls.addAll(managedUrls);
          hasUpdate = true;
        }

        // use custom deployer if one is provided
        ApplicationDeployer customDeployer = ServerIntegrationImpl.applicationDeployerFor(context);
        if (customDeployer != null) {
          deployer = customDeployer;
          hasUpdate = true;
        }
        // register for further url and deployer updates
        ServerIntegrationImpl.addApplicationListener(context, this);
      }
    }
    return hasUpdate;
  }

  public void onUrlAdded(String url) {
    urls.add(url);
    RebelLog.log("URL '" + url + "' added for " + getName());
    EventDispatcher.fireApplicationUpdate(application);
  }

  public void onDeployerSet(ApplicationDeployer newDeployer) {
    deployer = newDeployer;
    RebelLog.log("Application deployer '" + newDeployer + "' set for " + getName());
    EventDispatcher.fireApplicationUpdate(application);
  }

  public void stopAll() {
    RebelLog.log("Stopped " + getName() + " " + application.getActiveVersion());
    if (!undeploying) EventDispatcher.fireApplicationUpdate(application);
  }

  public RebelApplication getApplication() {
    return application;
  }

  public String getName() {
    return application.getApplicationId();
  }

  public List getUrls() {
    return urls;
  }

  public void addMapping(String prefix, String relativeName) {
    // Normalizes the prefix, so "/app" and "/app/" share one mapping entry.
    if (!prefix.endsWith("/")) prefix += "/";
    urlMappings.put(prefix, relativeName);
    mappedPaths.add(relativeName);
  }

  public void addListener(ExtendedPluginLifecycle listener) {
    activationChain.addHandler(listener);
  }

  public void addListener(PluginLifecycle listener) {
    activationChain.addPlugin(listener);
  }

  public void removeListener(ExtendedPluginLifecycle listener) {
    activationChain.removeHandler(listener);
  }

  public void addCallback(PluginLifecycle plugin) {
    activationChain.addPlugin(plugin);
  }

  public boolean isMappedPath(String path) {
    return mappedPaths.contains(path);
  }

  public Map getUrlMappings() {
    return urlMappings;
  }

  boolean isPreparing(String version) {
    return version != null && version.equals(pendingVersion);
  }

  /**
   * Starts a switch: pendingVersion is set before prepareAll, so isPreparing reports it during
   * preparation. If stopAll fails, errors and critical errors are recorded and pendingVersion is
   * cleared, so a following activate, commit or undo throws.
   */
  public synchronized boolean prepare(String version, ErrorReport errors, Map attributes) {
    assertNotChanging();
    if (!application.hasVersion(version)) throw new IllegalArgumentException(
            "Unknown application '" + getName() + "' version '" + version + "'.");
    RebelLog.log("Preparing " + getName() + " " + version + "...");

    pendingVersion = version;
    activationChain.prepareAll(new PluginContextImpl(this, application.getActiveVersion(), version, attributes));
    try {
      activationChain.stopAll();
    } catch (Throwable e) {
      RebelLog.log("Preparing " + getName() + " " + version + " failed:");
      RebelLog.error(e);
      errors.errors.add(e);
      RebelLog.log("Undoing activation...");
      errors.criticalErrors = activationChain.collectCriticalErrors();
      // give up
      pendingVersion = null;
    }
    return errors.hasNoErrors();
  }

  /**
   * Runs start, finish and cleanup on the chain in that order; any failure records errors and
   * clears pendingVersion, so commit or undo then throws.
   */
  public synchronized boolean activate(ErrorReport errors) {
    assertChanging();
    RebelLog.log("Activating " + getName() + " " + pendingVersion + "...");
    try {
      activationChain.startAll();
      activationChain.finishAll();
      activationChain.cleanupAll();
    } catch (Throwable e) {
      RebelLog.log("Activating " + getName() + " " + pendingVersion + " failed:");
      RebelLog.error(e);
      errors.errors.add(e);
      RebelLog.log("Undoing activation...");
      errors.criticalErrors = activationChain.collectCriticalErrors();
      // give up
      pendingVersion = null;
    }
    return errors.hasNoErrors();
  }

  /**
   * Ends a successful switch by adding the chain's remaining errors as critical, making the
   * pending version active and updating the timestamp.
   */
  public synchronized void commit(ErrorReport errors) {
    assertChanging();
    // Finishing the handlers first: before activation it throws and nothing has changed yet.
    errors.criticalErrors.addAll(activationChain.collectErrors());
    // update metadata regarding versions
    application.setActiveVersion(pendingVersion);
    application.updateTimestamp();

    // report success
    RebelLog.echoPrefix("Activated " + getName() + " " + pendingVersion);
    pendingVersion = null;
  }

  /**
   * Abandons a switch without changing the active version, adding the chain's critical errors to
   * the report.
   */
  public synchronized void undo(ErrorReport errors) {
    assertChanging();
    RebelLog.log("Undoing " + getName() + " " + pendingVersion + "...");

    // report errors
    errors.criticalErrors.addAll(activationChain.collectCriticalErrors());
    pendingVersion = null;
  }

  public boolean isRedeploySupported() {
    return deployer.isUndeploySupported() && deployer.isDeploySupported();
  }

  /**
   * Checks deployer support and the version before touching anything. The version file is resolved
   * first, then the running application is undeployed, the version is unpacked into the
   * application directory and the file is deployed.
   */
  public synchronized void redeploy(String version) throws Exception {
    assertNotChanging();
    if (!deployer.isUndeploySupported()) throw new IllegalStateException("Undeploying is not supported");
    if (!deployer.isDeploySupported()) throw new IllegalStateException("Deploying is not supported");
    if (!application.hasVersion(version)) throw new IllegalArgumentException(
        "Unknown application '" + getName() + "' version '" + version + "'.");

    RebelLog.log("Redeploying " + getName() + " " + version + "...");

    // replace redeployed file with its version
    File src = application.getVersionFile(version);
    undeployQuietly();
    application.unpackVersion(version);
    deployer.deploy(src);

    // update metadata
    application.updateTimestamp();

    RebelLog.log("Redeployed " + getName() + " " + version);
  }

  public synchronized void undeploy()  throws Exception {
    assertNotChanging();
    if (!deployer.isUndeploySupported()) throw new IllegalStateException("Undeploying is not supported");
    RebelLog.log("Undeploying " + getName() + "...");
    undeployQuietly();
    RebelLog.log("Undeployed " + getName());
  }

  /**
   * The finally block resets the flag even when undeploy throws, so later stopAll calls fire
   * updates again.
   */
  private void undeployQuietly() throws Exception {
    // suppress update events while undeploying
    undeploying = true;
    try {
      deployer.undeploy();
    } finally {
      undeploying = false;
    }
  }

  private void assertNotChanging() {
    if (pendingVersion != null) throw new IllegalStateException(
            "Already changing an application version to '" + pendingVersion + "'.");
  }

  private void assertChanging() {
    if (pendingVersion == null) throw new IllegalStateException(
            "Not changing an application version.");
  }

  /**
   * Looks the context up by application id; the result can be null before a context is registered,
   * which initFromServletContext checks.
   */
  public RebelServletContext getServletContext() {
    return ServletContextRegistry.getContextByToken(getName());
  }
}
