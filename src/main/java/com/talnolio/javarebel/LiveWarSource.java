/*
 * Serves a deployed web application directory, its WEB-INF/classes and those WEB-INF/lib JARs that
 * contain liverebel.xml, and keeps that JAR set in step with the WAR directory across plugin
 * lifecycle calls. onLoad builds the candidate set from the WAR's lib directory, and onChange
 * swaps it in while keeping the previous set. onRedeploy restores the previous set. onStop
 * registers listeners for added JARs and unregisters dropped ones, then clears both working maps.
 * onChange relies on onLoad having run in the same cycle to fill newLibJars.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class LiveWarSource extends AbstractWarSource implements PluginLifecycle {

    private final ManagedApplication application;
    private final String versionOverride;
    private final File warDir;
    private final CachedDirSource liveDir;
    private final CachedDirSource liveClassesDir;
    /**
     * Keyed by JAR file name in a TreeMap, so libraries are searched in name order; volatile so a
     * thread calling getLibSources sees the map swapped in by onChange or onRedeploy.
     */
    private volatile Map libJars;
    private Map newLibJars;
    private Map oldLibJars;

    public LiveWarSource(File deployDir, File warDir,
        ManagedApplication application, String versionOverride) {
        this.warDir = warDir;
        this.application = application;
        // A version override equal to the application's own name is treated as no override.
        this.versionOverride = application.getName().equals(versionOverride) ? null
            : versionOverride;
        this.liveDir = new CachedDirSource(deployDir);
        File liveWebInf = new File(deployDir, "WEB-INF");
        File liveClasses = new File(liveWebInf, "classes");
        this.liveClassesDir = new CachedDirSource(liveClasses);
        this.libJars = new TreeMap();
        loadLibs(warDir, application, liveWebInf);
    }

    private void loadLibs(File warDir, ManagedApplication application,
        File liveWebInf) {
        // When WEB-INF/lib is ignored, libJars stays empty and local lookups use only the classes
        // directory.
        if (ProductInfo.isIgnoreWebInfLib()) {
            return;
        }
        File liveLibDir = new File(liveWebInf, "lib");
        if (liveLibDir.exists()) {
            File[] jars = liveLibDir.listFiles(FileUtils.jarFilter);
            if (jars != null) {
                File warLibDir = new File(new File(warDir, "WEB-INF"), "lib");
                for (int i = 0; i < jars.length; i++) {
                    File jar = jars[i];
                    // Only JARs carrying a liverebel.xml entry are tracked. Each is registered as
                    // an application listener right away, keyed by file name and paired with the
                    // same-named JAR under the WAR's WEB-INF/lib.
                    if (JarWalker.containsEntry(jar, "liverebel.xml")) {
                        File warJar = new File(warLibDir, jar.getName());
                        LiveJarSource liveJarSource = new LiveJarSource(jar,
                            warJar, application.getName(), versionOverride);
                        application.addListener(liveJarSource);
                        libJars.put(jar.getName(), liveJarSource);
                    }
                }
            }
        }
    }

    public CachedDirSource getLiveDir() {
        return liveDir;
    }

    public CachedDirSource getLiveClassesDir() {
        return liveClassesDir;
    }

    public DirSource getSource() {
        return liveDir;
    }

    public DirSource getClassesSource() {
        return liveClassesDir;
    }

    protected Collection getLibSources() {
        return libJars.values();
    }

    public File getDir2() {
        return liveDir.getDir();
    }

    public String toString() {
        return "Live WAR Dir [" + getDir2().getPath() + "] " + libJars;
    }

    public int getPriority() {
        return 0;
    }

    public void onLoad(PluginContext context) throws Exception {
        this.newLibJars = new TreeMap();
        File warLibDir = new File(new File(warDir, "WEB-INF"), "lib");
        if (warLibDir.exists()) {
            File[] files = warLibDir.listFiles(FileUtils.jarFilter);
            if (files != null) {
                File liveLibDir = new File(
                    new File(liveDir.getDir(), "WEB-INF"), "lib");
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    if (JarWalker.containsEntry(file, "liverebel.xml")) {
                        String jarName = file.getName();
                        // An already tracked JAR keeps its existing instance, so its listener
                        // registration carries over; only unknown names get a new LiveJarSource,
                        // which is not registered until onStop.
                        LiveJarSource jarSource = (LiveJarSource) libJars
                            .get(jarName);
                        if (jarSource == null) {
                            if (RebelLog.isEnabled()) {
                                RebelLog
                                    .log("Found new WEB-INF/lib JAR '"
                                            + jarName + "'.");
                            }
                            jarSource = new LiveJarSource(
                                new File(liveLibDir, jarName), file, application
                                    .getName(), versionOverride);
                        }
                        newLibJars.put(jarName, jarSource);
                    }
                }
            }
        }
        // Removed JARs are only logged here; their removal takes effect in onStop.
        if (RebelLog.isEnabled()) {
            // copy so that logging does not remove entries from libJars
            Set removeCandidates = new TreeSet(libJars.keySet());
            removeCandidates.removeAll(newLibJars.keySet());
            if (!removeCandidates.isEmpty()) {
                RebelLog.log("Found removed WEB-INF/lib JARs " + removeCandidates);
            }
        }
    }

    public void onStart(PluginContext context) throws Exception {}

    public void onReady(PluginContext context) {}

    /**
     * Keeps the current map so onRedeploy can restore it and onStop can diff against it.
     */
    public void onChange(PluginContext context) throws Exception {
        this.oldLibJars = libJars;

        this.libJars = newLibJars;
    }

    /**
     * Clearing newLibJars makes the next onStop skip the add/remove diff.
     */
    public void onRedeploy(PluginContext context) {
        this.libJars = oldLibJars;
        this.newLibJars = null;
    }

    /**
     * The diff runs only when both onLoad and onChange ran in this cycle and onRedeploy did not
     * roll the set back. Clearing both maps makes
     * the next cycle start fresh.
     */
    public void onStop(PluginContext context) {
        if (newLibJars != null && oldLibJars != null) {
            deployAdded();
            undeployRemoved();
        }

        this.newLibJars = null;
        this.oldLibJars = null;
    }

    /**
     * Example: old {a.jar, b.jar} and new {b.jar, c.jar} give added {c.jar}, which is registered
     * only if its source file exists; undeployRemoved then handles {a.jar}.
     */
    private void deployAdded() {
        Map added = new TreeMap(newLibJars);
        added.keySet().removeAll(oldLibJars.keySet());
        for (Iterator it = added.values().iterator(); it.hasNext();) {
            LiveJarSource jar = (LiveJarSource) it.next();
            if (jar.getSourceFile().exists()) {
                application.addListener(jar);
            }
        }
    }

    /**
     * A dropped JAR is unregistered only when its source file is gone; if the file still exists
     * the listener stays.
     */
    private void undeployRemoved() {
        Map removed = new TreeMap(oldLibJars);
        removed.keySet().removeAll(newLibJars.keySet());
        for (Iterator it = removed.values().iterator(); it.hasNext();) {
            LiveJarSource jar = (LiveJarSource) it.next();
            if (!jar.getSourceFile().exists()) {
                application.removeListener(jar);
            }
        }
    }
}
