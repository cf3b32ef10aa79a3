/*
 * Finds FILENAME configurations in a ResourceSource, in a servlet context's WEB-INF/classes, in a
 * zip entry or in a plain file. Each finder reads the bytes and passes them to AppConf.get with a
 * source label. The other helpers turn AppConfResource arrays into de-duplicated arrays of confs,
 * resources or root URLs, keeping first-seen order through LinkedHashSet. Every array-returning
 * method gives null instead of an empty array.
 */
package com.talnolio.javarebel.support.resource.conf;

import com.talnolio.javarebel.RebelLog;
import com.talnolio.javarebel.StreamUtils;
import com.talnolio.javarebel.JarWalker;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

public class AppConfUtil {

    /**
     * A resource is kept when it parses, or when its bytes are empty, in which case the conf is
     * null. Null bytes and unparsable contents are dropped. Read failures are reported without
     * stopping the loop.
     */
    public static AppConfResource[] find(ResourceSource resourceSource) {
        Resource[] appConfRes = resourceSource.getLocalResources(AppConf.FILENAME);
        if (appConfRes == null || appConfRes.length == 0) {
            return null;
        }

        Set/*<AppConfResource>*/ conf = new LinkedHashSet();
        for (int i = 0; i < appConfRes.length; i++) {
            Resource res = appConfRes[i];
            if (RebelLog.isEnabled()) {
                RebelLog.log(new StringBuffer().append("Found ").append(AppConf.FILENAME).append(" resource '").append(res).append("' from '").append(resourceSource).append("'.").toString());
            }

            // The source label falls back from the resource URL to the source's toString and then
            // to "unknown", ignoring exceptions at each step.
            String source = null;

            // get source name through URL (if any)
            try {
                source = res.toURL().toString();
            } catch (Exception e) {
                // Ignore
            }
            if (source == null) {
                // get source name through the resource source
                try {
                    source = resourceSource.toString();
                } catch (Exception e) {
                    // Ignore
                }
            }

            if (source == null) {
                source = "unknown";
            }

            try {
                byte[] bytes = res.getBytes();
                if (bytes != null) {
                    AppConf appConf = AppConf.get(bytes, source);
                    // Empty files are kept so their location still counts in getResources and
                    // getRootUrls, even though hasAppConfs and getAppConfs skip them.
                    if (appConf != null || bytes.length == 0) {
                        conf.add(new AppConfResource(res, appConf));
                    }
                }
            } catch (Exception e) {
                RebelLog.echoPrefix("Could not read " + AppConf.FILENAME + " resource '" + res + "' from '" + resourceSource + "'.");
                RebelLog.errorEcho(e);
            }
        }
        if (conf.isEmpty()) {
            return null;
        }
        return (AppConfResource[]) conf.toArray(new AppConfResource[conf.size()]);
    }

    public static AppConf find(RebelServletContext context) {
        // Only WEB-INF/classes under the context root is checked; the leading slash makes the path
        // context-relative.
        String WEBINF_CLASSESS_PATH = "/" + AppConf.WEBINF_CLASSES_FILENAME;
        InputStream input = context.getResourceAsStream(WEBINF_CLASSESS_PATH);
        if (input == null) {
            return null;
        }
        byte[] bytes = StreamUtils.readStreamAndClose(input);
        if (bytes == null) {
            return null;
        }

        String source = null;

        // get source name through URL (if any)
        try {
            // If getResource gives null, toString throws; this is caught and the code falls back
            // to the context's toString.
            source = context.getResource(WEBINF_CLASSESS_PATH).toString();
        } catch (Exception e) {
            // Ignore
        }
        if (source == null) {
            // get source name through the context
            try {
                source = context.toString();
            } catch (Exception e) {
                // Ignore
            }
        }

        if (source == null) {
            source = "unknown";
        }

        return AppConf.get(bytes, source);
    }

    public static AppConf unzip(File zip, String path) {
        // Returns null when readEntry gives no bytes; otherwise the zip's path becomes the source
        // label.
        byte[] bytes = JarWalker.readEntry(zip, path);
        if (bytes == null) {
            return null;
        }
        return AppConf.get(bytes, zip.getPath());
    }

    public static AppConf read(File file) {
        // A null or missing file gives null without any read.
        if (file == null || !file.exists()) {
            return null;
        }
        byte[] bytes = StreamUtils.readFileBytes(file);
        if (bytes == null) {
            return null;
        }
        return AppConf.get(bytes, file.getPath());
    }

    public static AppConf find(File jar, boolean webinf) {
        // webinf selects the WEB-INF/classes entry. A directory is read as a file tree and
        // anything else as an archive, so find(dir, true) reads dir/WEB-INF/classes/FILENAME.
        String entryName = webinf ? AppConf.WEBINF_CLASSES_FILENAME : AppConf.FILENAME;
        return jar.isDirectory() ? AppConfUtil.read(new File(jar, entryName)) : AppConfUtil.unzip(jar, entryName);
    }

    /**
     * Elements of appConfs must be non-null. Null ResourceConfs are skipped, and duplicates
     * collapse by equals.
     */
    public static ResourceConf[] getResourceConfs(AppConf[] appConfs) {
        if (appConfs == null) {
            return null;
        }
        Set resources = new LinkedHashSet();
        for (int i = 0; i < appConfs.length; i++) {
            ResourceConf resConf = appConfs[i].getResources();
            if (resConf != null) {
                resources.add(resConf);
            }
        }
        if (resources.isEmpty()) {
            return null;
        }
        return (ResourceConf[]) resources.toArray(new ResourceConf[resources.size()]);
    }

    /**
     * Returns true once any element has a parsed conf; entries for empty files do not count.
     */
    public static boolean hasAppConfs(AppConfResource[] appConfResources) {
        if (appConfResources == null) {
            return false;
        }
        for (int i = 0; i < appConfResources.length; i++) {
            AppConf appConf = appConfResources[i].getConf();
            if (appConf != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Because AppConf.get caches by contents, identical files yield the same AppConf instance, and
     * the set collapses them into one.
     */
    public static AppConf[] getAppConfs(AppConfResource[] appConfResources) {
        if (appConfResources == null) {
            return null;
        }
        Set/*<AppConf>*/ resources = new LinkedHashSet();
        for (int i = 0; i < appConfResources.length; i++) {
            AppConf resConf = appConfResources[i].getConf();
            if (resConf != null) {
                resources.add(resConf);
            }
        }
        if (resources.isEmpty()) {
            return null;
        }
        return (AppConf[]) resources.toArray(new AppConf[resources.size()]);
    }

    /**
     * Resources are included even when their conf is null.
     */
    public static Resource[] getResources(AppConfResource[] appConfResources) {
        if (appConfResources == null) {
            return null;
        }
        Set/*<Resource>*/ resources = new LinkedHashSet();
        for (int i = 0; i < appConfResources.length; i++) {
            Resource resConf = appConfResources[i].getResource();
            if (resConf != null) {
                resources.add(resConf);
            }
        }
        if (resources.isEmpty()) {
            return null;
        }
        return (Resource[]) resources.toArray(new Resource[resources.size()]);
    }

    /**
     * A resource whose URL can't be turned into a root is logged and skipped, so the result may
     * hold fewer entries than the input.
     */
    public static String[] getRootUrls(AppConfResource[] appConfResources) {
        if (appConfResources == null) {
            return null;
        }
        Set/*<String>*/ rootUrls = new LinkedHashSet();
        for (int i = 0; i < appConfResources.length; i++) {
            AppConfResource appResource = appConfResources[i];
            try {
                rootUrls.add(getRootUrl(appResource));
            } catch (Exception e) {
                RebelLog.error(e);
            }
        }
        if (rootUrls.isEmpty()) {
            return null;
        }
        return (String[]) rootUrls.toArray(new String[rootUrls.size()]);
    }

    /**
     * Cuts FILENAME off the end of the resource URL, so file:/app/classes/ followed by FILENAME
     * becomes file:/app/classes/. A URL that doesn't end in FILENAME throws, and getRootUrls
     * catches that.
     */
    private static String getRootUrl(AppConfResource appConfResource) {
        String confUrl = appConfResource.getResource().toURL().toString();
        if (!confUrl.endsWith(AppConf.FILENAME)) {
            throw new IllegalStateException("URL of the " + AppConf.FILENAME + " does not end with '" + AppConf.FILENAME + "'");
        }
        String rootUrl = confUrl.substring(0, confUrl.length() - AppConf.FILENAME.length());
        if (RebelLog.isEnabled()) RebelLog.log(new StringBuffer("Native root URL found: ").append(rootUrl).toString());
        return rootUrl;
    }
}
