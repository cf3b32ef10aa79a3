package com.talnolio.javarebel;

import java.io.File;

/**
 * Switches an application's live files to another version: on load the pending version is
 * unpacked into prepareDir and compared with the live files, on change the differences are
 * applied (replaced files kept in backupDir), on redeploy (rollback) they are undone and on stop
 * both directories are removed.
 */
public class ChangeSetHandler implements PluginLifecycle {
  private final File dest;
  private final File prepareDir;
  private final File backupDir;
  ChangeTracker changeSet;

  public ChangeSetHandler(File dest, File prepareDir, File backupDir) {
    this.dest = dest;
    this.prepareDir = prepareDir;
    this.backupDir = backupDir;
  }

  public int getPriority() {
    return 0;
  }

  public void onLoad(PluginContext context) throws Exception {
    FileUtils.deleteDirectory(prepareDir);
    FileUtils.deleteDirectory(backupDir);
    RebelApplication app = context.getApplication().getApplication();
    SourceUtils.createSource(app.getVersionFile(context.getName()), app.getApplicationType()).unpackTo(prepareDir);
    changeSet = new ChangeTracker(prepareDir, dest, backupDir);
    changeSet.scan();
    RebelLog.log(changeSet.getChangeCount() + " changes found for " + context.getApplication().getName() + " " + context.getName());
    changeSet.logChanges();
  }

  public void onStart(PluginContext context) throws Exception {
  }

  public void onReady(PluginContext context) {
  }

  public void onChange(PluginContext context) throws Exception {
    changeSet.apply();
  }

  /** The restored files are checked again, as the reload of the new version turned the checks off. */
  public void onRedeploy(PluginContext context) {
    try {
      changeSet.undo();
      ClassRegistry.enableReloadChecks(changeSet);
    } catch (java.io.IOException e) {
      throw new IllegalStateException("Could not undo the changes of " + context.getApplication().getName(), e);
    }
  }

  public void onStop(PluginContext context) throws Exception {
    changeSet = null;
    FileUtils.deleteDirectory(prepareDir);
    FileUtils.deleteDirectory(backupDir);
  }

  public String toString() {
    return "ChangeSetHandler [" + dest + "]";
  }
}
