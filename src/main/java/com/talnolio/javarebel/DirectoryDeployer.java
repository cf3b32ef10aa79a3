/*
 * Turns an unpacked application directory into resource sources and attaches them under tokens in
 * the registries. deployDirectory registers the top directory under the application's name; for an
 * EAR it then lets EarProcessor register each module under the token from that module's own
 * metadata.
 */
package com.talnolio.javarebel;

import java.io.File;

public class DirectoryDeployer {    
    
	public static void deployDirectory(ManagedApplication ma, File dir, File targetDir) {    	
		registerDirectory(ma, ma.getName(), dir, targetDir, ma.getApplication().isWar());
    	if (ma.getApplication().isEar()) {
    		EarProcessor processor = new EarProcessor(ma, dir, targetDir);
    		processor.processEar();					
    	}		
	}

    /**
     * Throws IllegalArgumentException for a missing path or a non-directory. Web modules get a
     * LiveWarSource attached to both the class loader and servlet context registries, while other
     * modules get a CachedDirSource for class loaders only. Product flags decide whether listeners
     * and callbacks are added.
     */
    static void registerDirectory(ManagedApplication ma, String token, File dir, File targetDir, boolean webApp) {
        if (!dir.exists()) throw new IllegalArgumentException("Directory '" + dir + "' not found");
        if (!dir.isDirectory()) throw new IllegalArgumentException("'" + dir + "' is not a directory");
        
        if (webApp) {
            LiveWarSource liveApp = new LiveWarSource(dir, targetDir, ma, token);
            if (!ProductInfo.isIgnoreWebInfLib()) {
            	ma.addListener(liveApp);
            }
            if (ProductInfo.isResourceCacheEnabled()) {
            	ma.addCallback(liveApp.getLiveDir());
            	ma.addCallback(liveApp.getLiveClassesDir());
            }
            ClassLoaderRegistry2.attachSource(token, liveApp);
            ServletContextRegistry.attachSource(token, new ServletResourceSource(liveApp));
        } else {
            CachedDirSource cachedApp = new CachedDirSource(dir);
            if (ProductInfo.isResourceCacheEnabled()) {
            	ma.addListener(cachedApp);
            }
            ClassLoaderRegistry2.attachSource(token, cachedApp);
        }
    }    
}
