/*
 * Walks an unpacked EAR and registers its module directories. processEar requires
 * META-INF/application.xml, registers META-INF/classes and each jar in META-INF/lib, then parses
 * application.xml, which calls back into the on*Module methods. EJB, Java and web modules are
 * registered, and client and ignored modules are skipped. Each module path is resolved against
 * both the EAR directory and the target directory.
 */
package com.talnolio.javarebel;

import java.io.File;

class EarProcessor implements ApplicationXmlHandler {
    
    private final ManagedApplication owner;
    private File earDir;
    private File targetDir;

    public EarProcessor(ManagedApplication owner, File earDir, File targetDir) {
        this.owner = owner;
        this.earDir = earDir;
        this.targetDir = targetDir;
    }

    final void processEar() {
        if (RebelLog.isEnabled()) RebelLog.log("Processing EAR '" + earDir + "'.");
        
        File metainfDir = new File(earDir, "META-INF");
        File earXml = new File(metainfDir, "application.xml");
        // Checked before anything is registered, so a missing descriptor leaves no module half
        // registered.
        if (!earXml.isFile()) throw new IllegalStateException("'" + "application.xml" + "' not found in '" + earDir + "'.");

        File classesDir = new File(metainfDir, "classes");
        if (classesDir.isDirectory()) {
            processModule("META-INF" + File.separator + "classes", false);
        }

        File libDir = new File(metainfDir, "lib");
        if (libDir.exists()) {
            // Gives module paths such as "META-INF/lib/x.jar" with the platform separator.
            String libPrefix = "META-INF" + File.separator + "lib" + File.separator;
            File[] jars = libDir.listFiles(FileUtils.jarFilter);
            for (int i = 0; i < jars.length; i++) {
                processModule(libPrefix + jars[i].getName(), false);
            }
        }

        // Parsed last, so the library modules are registered before the modules that
        // application.xml declares.
        ApplicationXmlParser.parse(StreamUtils.readFileBytes(earXml), this);
    }

    public void onClientModule(String module) {}

    public void onIgnoredModule(String module) {}

    public void onEjbModule(String module) {
        if (RebelLog.isEnabled()) RebelLog.log("Found EJB module '" + module + "'");
        processModule(module, false);
    }

    public void onJavaModule(String module) {
        if (RebelLog.isEnabled()) RebelLog.log("Found Java module '" + module + "'");
        processModule(module, false);
    }

    public void onWebModule(String module, String contextRoot) {
        if (RebelLog.isEnabled()) RebelLog.log("Found Web module '" + module + "'");
        processModule(module, true);
    }

    /**
     * A missing module is logged and skipped, and a module without metadata is skipped without a
     * message. Otherwise the module is registered under its own token, and the owner maps the
     * module path to that token.
     */
    private void processModule(String module, boolean webApp) {
        File file = new File(earDir, module);
        File targetFile = new File(targetDir, module);
        if (!file.exists()) {
            RebelLog.log("Error! Module '" + module + "' defined in '" + "application.xml" + "' not found.");
            return;
        }
        DeployMetadata config = MetadataReader.readMetadata(file);
        if (config == null) return;
        DirectoryDeployer.registerDirectory(owner, config.getToken(), file, targetFile, webApp);
        owner.addMapping(module, config.getToken());
    }
}
