/*
 * One managed application, identified by id and type. It keeps its metadata in a properties file,
 * its uploaded archives in a VersionStore, the unpacked active version in a work directory, and at
 * most one live ManagedApplication. Construction reads or creates the metadata and recovers the
 * active version from deploy metadata in the work directory. deploy unpacks the chosen archive,
 * makes it active and hands it to the server deployer; start and stop attach and detach the live
 * application. Version methods synchronize on the instance.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.Properties;

import org.zeroturnaround.javarebel.ServerDeployer;

public class RebelApplication {
  
  private final String applicationId;
  private final String applicationType;
  private final File propertiesFile;
  private final ApplicationMetadata metadata;
  private final File appDirectory;
  private final VersionStore versions;
  /**
   * Name of the version unpacked in the work directory; null until one is read or unpacked.
   */
  private String activeVersion;
  
  /**
   * Volatile, so unsynchronized readers such as isDeployed and stop see the latest value.
   */
  private volatile ManagedApplication liveApplication;
  
  /**
   * Set when start hits an ApplicationLoadException; cleared by a later successful start or by
   * stop when nothing is live.
   */
  private boolean failed;

  /**
   * If loadProperties returns null, ApplicationMetadata reads nothing and the null id is rejected
   * by the validating constructor.
   */
  public RebelApplication(File metadataFile) {
    this(new ApplicationMetadata(PropertiesFiles.loadProperties(metadataFile)));
  }

  private RebelApplication(ApplicationMetadata metadata) {
    this(metadata.getApplicationId(), metadata.getApplicationType(), metadata);
  }

  public RebelApplication(String id, String type) {
    this(id, type, null);
  }
  
  /**
   * Only this constructor validates: id must be non-null and type exactly JAR, WAR or EAR. Without
   * passed-in metadata, it loads the info file for the id, or creates and saves a new record when
   * that file has not been written.
   */
  private RebelApplication(String id, String type, ApplicationMetadata metadata) {
    if (id == null) throw new IllegalArgumentException("Application Id is required");
    if (!"JAR".equals(type) && !"WAR".equals(type) && !"EAR".equals(type)) {
      throw new IllegalArgumentException("Unknown type '" + type + "'");
    }
    this.applicationId = id;
    this.applicationType = type;
    this.propertiesFile = AppDirectories.getApplicationInfoFile(id);
    
    if (metadata != null) {
      this.metadata = metadata;
    } else {
      Properties properties = PropertiesFiles.loadProperties(propertiesFile);
      if (properties == null) {
        // not written yet
        this.metadata = new ApplicationMetadata();
        this.metadata.setApplicationId(id);
        this.metadata.setApplicationType(type);
        // The parent directory is created before saving so the first write has somewhere to go.
        StreamUtils.ensureDirectory(propertiesFile.getParentFile());
        saveMetadata();
      } else {
        // An existing file is used as is; its stored id and type are not compared with the
        // arguments.
        this.metadata = new ApplicationMetadata(properties);
      }
    }
    
    this.appDirectory = AppDirectories.getWorkDir(id);
    this.versions = new VersionStore(this.applicationId, this.applicationType);
    // Depends on appDirectory, so it must stay after that assignment.
    this.activeVersion = readActiveVersion();
  }

  private String readActiveVersion() {
    String deployedVersion = null;
    // Stays null when the work directory or its deploy metadata is missing, so such an application
    // starts with no active version.
    if (appDirectory.exists()) {
      DeployMetadata metadata = MetadataReader.read(appDirectory);
      if (metadata != null) {
        deployedVersion = metadata.getVersion();
      } 
    }
    return deployedVersion;
  }

  /**
   * The field is cleared before ManagedApplication.stop runs, so isDeployed is already false
   * during stopping; when nothing is live, it only resets a failed flag and fires an update.
   */
  public void stop() {
    if (liveApplication != null) {
      ManagedApplication a = liveApplication;
      liveApplication = null;
      a.stop();
    } else if (failed) {
      setFailed(false);
    }
  }
  
  public String getApplicationId() {
    return applicationId;
  }

  public String getApplicationType() {
    return applicationType;
  }
  
  public boolean isWar() {
    return "WAR".equals(applicationType);
  }

  public boolean isEar() {
    return "EAR".equals(applicationType);
  }
  
  public File getAppDirectory() {
    return appDirectory;
  }

  public boolean isDeployed() {
    return liveApplication != null;
  }
  
  public boolean isFailed() {
    return failed;
  }

  /**
   * Each change here fires an application update, unlike the direct assignment in start.
   */
  private void setFailed(boolean failed) {
    this.failed = failed;
    EventDispatcher.fireApplicationUpdate(this);
  }
  
  public ManagedApplication getLiveApplication() {
    if (liveApplication == null) throw new IllegalStateException("Application '" + applicationId + "' is not deployed.");
    return liveApplication;
  }
  
  /**
   * Returns true only when a ManagedApplication is created. An ApplicationLoadException sets
   * failed and fires an update; any other exception, including the already-set check, is logged
   * and returns false with failed unchanged.
   */
  public boolean start(DeployMetadata deployMetadata, ApplicationSource source) {
    try {
      if (liveApplication != null) throw new IllegalStateException("LiveApplication is already set.");
      liveApplication = new ManagedApplication(this, deployMetadata, source);
      failed = false;
      return true;
    } catch (ApplicationLoadException loadException) {
      setFailed(true);
    } catch (Exception e) {
      RebelLog.echoPrefix("Could not start " + applicationId + ":");
      RebelLog.errorEcho(e);
    }    
    return false;
  }

  public boolean hasModule(String moduleId) {
    return liveApplication == null ? false : liveApplication.isMappedPath(moduleId);
  }

  public ApplicationMetadata getMetadata() {
    return metadata;
  }

  void updateTimestamp() {
    // Every call rewrites the metadata file.
    setUpdated(new Long(System.currentTimeMillis()));
  }
  
  private void setUpdated(Long timeStamp) {
    metadata.setUpdated(timeStamp);
    saveMetadata();
  }

  void setDeployedVersion(String version) {
    // Skips the write when the version is unchanged; a null version throws NullPointerException.
    if (version.equals(metadata.getDeployedVersion())) {
      return;
    }
    metadata.setDeployedVersion(version);
    saveMetadata(); 
  }
  
  private void saveMetadata() {
    PropertiesFiles.storeProperties(metadata.toProperties(), propertiesFile);
  }

  public synchronized void setActiveVersion(String version) {
    this.activeVersion = version;
  }
  
  public synchronized String getActiveVersion() {
    return activeVersion;
  }

  public synchronized File getVersionFile(String version) {
    return versions.getArchive(version);
  }
  
  public synchronized AppVersion[] getVersions() {
    return versions.getVersions();
  }
  
  public synchronized AppVersion getVersion(String version) {
    return versions.getVersion(version);
  }
  
  public synchronized boolean hasVersion(String version) {
    return versions.hasVersion(version);
  }
  
  public synchronized void addVersion(String version, ApplicationSource app, DeploymentInfo info) {
    versions.addVersion(version, app, info);
  }
  
  /**
   * Refuses the active version and any version the live application is still preparing; a null
   * version throws NullPointerException.
   */
  public synchronized void removeVersion(String version) {
    if (version.equals(activeVersion)) {
      throw new IllegalArgumentException("Cannot remove an active version '" + version + "'.");
    }
    if (liveApplication != null && liveApplication.isPreparing(version)) {
      throw new IllegalArgumentException("Cannot remove a locked version '" + version + "'.");
    }
    versions.removeVersion(version);
  }
  
  /**
   * Checks run in order: deployer support, not already deployed, version known; name defaults to
   * the application id. The archive is unpacked and made active before the deployer is called, so
   * if depl.deploy throws, the new version is already active in the work directory.
   */
  public synchronized void deploy(String version, String name) throws Exception {
    ServerDeployer depl = ServerDeployerHolder.getDeployer();
    if (!depl.isDeploySupported()) {
      throw new IllegalStateException("Deploying is not supported");
    }
    if (isDeployed()) {
      throw new IllegalStateException("Application '" + applicationId + "' is already deployed.");
    }
    if (!hasVersion(version)) {
      throw new IllegalArgumentException("Unknown application '" + applicationId + "' version '" + version + "'.");
    }
    if (name == null) name = applicationId;
    RebelLog.log("Deploying " + applicationId + " " + version + " under '" + name + "'...");
    File versionFile = getVersionFile(version);
    unpackVersion(version);
    depl.deploy(name, versionFile);
    RebelLog.log("Deployed " + applicationId + " " + version);
  }

  /**
   * Deleting the old work directory is best-effort: a RuntimeException is logged and unpacking
   * goes on over whatever remains. The version becomes active only after unpacking returns.
   */
  void unpackVersion(String version) {
    long s1 = System.currentTimeMillis();
    // Unpack to work dir
    try {
      FileUtils.deleteDirectory(appDirectory);
    } catch (RuntimeException e) {
      RebelLog.log("Failed to clean up '" + appDirectory + "':");
      RebelLog.error(e);
    }
    long s2 = System.currentTimeMillis();
    RebelLog.log("Cleaned up in " + (s2-s1) + " ms");
    SourceUtils.createSource(getVersionFile(version), getApplicationType()).unpackTo(appDirectory);
    long s3 = System.currentTimeMillis();
    RebelLog.log("Unzipped in " + (s3-s2) + " ms");
    setActiveVersion(version);
  }

  /**
   * Refuses while deployed; the directory is deleted before the registry entry is removed, so a
   * failed delete leaves the application registered.
   */
  public synchronized void delete() throws Exception {
    if (isDeployed()) {
      throw new IllegalStateException("Application '" + applicationId + "' is deployed.");
    }
    FileUtils.deleteDirectory(AppDirectories.getAppDir(applicationId));
    ApplicationRegistry.removeApplication(applicationId);
  }
}
