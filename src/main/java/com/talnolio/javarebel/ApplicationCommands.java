/*
 * Handlers for Command Center commands that act on registered applications: listing, describing,
 * downloading and uploading version files, deploying, redeploying, undeploying and removing. Each
 * handler reads its arguments from the command's params map, looks the application up in
 * ApplicationRegistry, and throws CommandException with a readable message when an argument is
 * absent or the application or version is unknown. IllegalArgumentException and
 * IllegalStateException raised by describe, deploy, redeploy, undeploy and delete are reworded as
 * CommandException the same way, while other exceptions pass through. Most handlers answer with
 * the map that DeploymentMaps.deploymentToMap builds for the affected application.
 */
package com.talnolio.javarebel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

class ApplicationCommands {

  private static final Logger log = LoggerFactory.getInstance().prefix("LiveRebel: ");

  /**
   * Builds one deploymentToMap entry per registered name, in the order getApplicationNames gives
   * them; a name whose application cannot be found fails the whole listing through
   * getApplicationInfo.
   */
  public static Object getApplications() {
    List result = new ArrayList();
    String[] ids = ApplicationRegistry.getApplicationNames();
    for (int i = 0; i < ids.length; i++) {
      result.add(getApplicationInfo(ids[i]));
    }
    return result;
  }

  public static Object getApplication(Command c) {
    String appName = (String) c.params.get("appId");
    if (appName == null) throw new CommandException("Application must be provided.");
    return getApplicationInfo(appName);
  }

  /**
   * Shared lookup that turns an unknown name into CommandException instead of passing null on to
   * deploymentToMap.
   */
  private static Object getApplicationInfo(String appName) {
    RebelApplication app = ApplicationRegistry.getApplication(appName);
    if (app == null) throw new CommandException("Unknown application '" + appName + "'.");
    return DeploymentMaps.deploymentToMap(app);
  }

  /**
   * Answers with the text from ApplicationReporter rather than a map, after the same appId checks
   * as getApplication.
   */
  public static String dumpApplication(Command c) {
    String appName = (String) c.params.get("appId");
    if (appName == null) throw new CommandException("Application must be provided.");
    RebelApplication app = ApplicationRegistry.getApplication(appName);
    if (app == null) throw new CommandException("Unknown application '" + appName + "'.");

    try {
      return ApplicationReporter.describe(app);
    } catch (IllegalArgumentException e) {
      throw new CommandException(e.getMessage());
    } catch (IllegalStateException e) {
      throw new CommandException(e.getMessage());
    }
  }

  /**
   * Both appId and verId are required; a version that has no stored file is reported as unknown,
   * so the result is never null.
   */
  public static File download(Command c) {
    String id = (String) c.params.get("appId");
    String versionId = (String) c.params.get("verId");
    if (id == null) throw new CommandException("Application id must be provided.");
    if (versionId == null) throw new CommandException("Application version must be provided.");

    RebelApplication app = ApplicationRegistry.getApplication(id);
    if (app == null) throw new CommandException("Unknown application '" + id + "' for downloading (version '" + versionId + "').");

    File file = app.getVersionFile(versionId);
    if (file == null) throw new CommandException("Unknown application '" + id + "' version '" + versionId + "' for downloading.");
    return file;
  }

  /**
   * The upload parameters are wrapped in DeploymentInfo before the download so that registration
   * receives them together with the file.
   */
  public static Object upload(Command c, CommandCenterClient client) throws Exception {
    DeploymentInfo upParams = new DeploymentInfo(c.params);

    File f = null;
    try {
      f = TempFiles.tempFileFor("upload");

      log.log("Saving response to '" + f + "'...");

      BufferedOutputStream output = null;
      try {
        output = new BufferedOutputStream(new FileOutputStream(f));
        // The body is streamed straight into the file, and the inner finally closes the stream so
        // the file is complete before it is inspected.
        client.fetchTo(c.buildUrl("get"), c.getTaskIdParam(), output);
      } finally {
        StreamHelper.closeQuietly(output);
      }

      log.log("Response saved to file '" + f + "'.");

      // Only a jar is handed to the registry; a non-jar file and a null result from
      // registerFromFile both end in the CommandException below.
      DeployMetadata identity = FileUtils.isJarFile(f) ? ApplicationRegistry.registerFromFile(f, upParams) : null;

      if (identity == null) throw new CommandException("Non-LiveRebel application received.");

      // The name from the archive's metadata, not any appId parameter, selects the application
      // whose map is returned.
      String id = identity.getAppName();
      String version = identity.getVersion();
      log.echo("Received " + id + " " + version + " from the Command Center");
      return getApplicationInfo(id);
    } finally {
      // Removes the temporary file on every exit, including failed downloads and rejected
      // archives; deleteQuietly also accepts the null left when tempFileFor itself fails.
      org.apache.commons.io.FileUtils.deleteQuietly(f);
    }
  }

  public static Object removeVersion(Command c) {
    String id = (String) c.params.get("appId");
    String versionId = (String) c.params.get("verId");
    if (id == null) throw new CommandException("Application id must be provided.");
    if (versionId == null) throw new CommandException("Application version must be provided.");

    RebelApplication app = ApplicationRegistry.getApplication(id);
    if (app == null) throw new CommandException("Unknown application '" + id + "' for removing (version '" + versionId + "').");

    // Exceptions from removeVersion propagate unchanged; unlike in deploy and redeploy, no
    // exception type is converted here.
    app.removeVersion(versionId);
    return DeploymentMaps.deploymentToMap(app);
  }

  public static Object redeploy(Command c) throws Exception {
    String id = (String) c.params.get("appId");
    String versionId = (String) c.params.get("verId");
    if (id == null) throw new CommandException("Application id must be provided.");
    if (versionId == null) throw new CommandException("Application version must be provided.");

    RebelApplication app = ApplicationRegistry.getApplication(id);
    if (app == null) throw new CommandException("Unknown application '" + id + "' for redeploying.");

    try {
      app.getLiveApplication().redeploy(versionId);
    } catch (IllegalArgumentException e) {
      throw new CommandException(e.getMessage());
    } catch (IllegalStateException e) {
      throw new CommandException(e.getMessage());
    }
    return DeploymentMaps.deploymentToMap(app);
  }

  public static Object deploy(Command c) throws Exception {
    String version = (String) c.params.get("verId");
    // path is optional and is passed to deploy as given, possibly null; only appId and verId are
    // checked.
    String deployPath = (String) c.params.get("path");
    String id = (String) c.params.get("appId");
    if (id == null) throw new CommandException("Application id must be provided.");
    if (version == null) throw new CommandException("Application version must be provided.");

    RebelApplication app = ApplicationRegistry.getApplication(id);
    if (app == null) throw new CommandException("Unknown application '" + id + "' for deploying.");

    try {
      app.deploy(version, deployPath);
    } catch (IllegalArgumentException e) {
      throw new CommandException(e.getMessage());
    } catch (IllegalStateException e) {
      throw new CommandException(e.getMessage());
    }
    return DeploymentMaps.deploymentToMap(app);
  }

  public static Object undeploy(Command c) throws Exception {
    String id = (String) c.params.get("appId");
    if (id == null) throw new CommandException("Application id must be provided.");

    RebelApplication app = ApplicationRegistry.getApplication(id);
    if (app == null) throw new CommandException("Unknown application '" + id + "' for undeploying.");

    try {
      // undeploy takes no version, so appId is the only required parameter.
      app.getLiveApplication().undeploy();
    } catch (IllegalArgumentException e) {
      throw new CommandException(e.getMessage());
    } catch (IllegalStateException e) {
      throw new CommandException(e.getMessage());
    }
    return DeploymentMaps.deploymentToMap(app);
  }
  

  public static Object removeApplication(Command c) throws Exception {
    String id = (String) c.params.get("appId");
    if (id == null) throw new CommandException("Application id must be provided.");

    RebelApplication app = ApplicationRegistry.getApplication(id);
    if (app == null) throw new CommandException("Unknown application '" + id + "' for removing.");
    
    try {
      app.delete();
      // A deleted application has no map left to return, so the command answers with null.
      return null;
    } catch (IllegalArgumentException e) {
      throw new CommandException(e.getMessage());
    } catch (IllegalStateException e) {
      throw new CommandException(e.getMessage());
    }
  }
}
