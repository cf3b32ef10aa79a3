/*
 * Holds the parsed ResourceConf of a FILENAME configuration and caches parsed instances per
 * distinct file contents. get wraps the bytes in a ByteArrayWrapper to use as the map key. On a
 * cache miss it parses through a chain of overloads: byte array, then input stream to XmlNode,
 * then ResourceConf.read.
 */
package com.talnolio.javarebel.support.resource.conf;

import com.talnolio.javarebel.XmlException;
import com.talnolio.javarebel.XmlNode;
import com.talnolio.javarebel.RebelLog;
import com.talnolio.javarebel.ConfigLog;
import com.talnolio.javarebel.ByteArrayWrapper;
import com.talnolio.javarebel.XmlParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class AppConf {

    public static final String FILENAME = "rebel.xml";
    public static final String WEBINF_CLASSES_FILENAME = "WEB-INF/classes/rebel.xml";

    /**
     * Parsed representations of rebel.xml, keyed by the file contents.
     */
    private static Map/*<ByteArrayWrapper,AppConf>*/instancesPerBytes = new HashMap();

    private final ResourceConf resources;

    private AppConf(ResourceConf resources) {
        this.resources = resources;
    }
    
    public ResourceConf getResources() {
        return resources;
    }
    
    public String toString() {
        return new StringBuffer(FILENAME).append("[").append(resources).append("]").toString();
    }

    /**
     * Both get methods synchronize on the class, which guards the shared static cache.
     */
    public synchronized static AppConf get(byte[] xmlBytes) {
        return get(xmlBytes, "unknown");
    }

    public synchronized static AppConf get(byte[] xmlBytes, String source) {
        if (xmlBytes == null) {
            return null;
        }
        // Equal contents from different sources hit the same entry, so the source of the first
        // parse is the one kept. Failed parses are not cached and are retried on every call. Null
        // bytes return null without touching the cache.
        ByteArrayWrapper wrapper = new ByteArrayWrapper(xmlBytes);
        AppConf appConf = (AppConf) instancesPerBytes.get(wrapper);
        if (appConf == null) {
            appConf = parse(xmlBytes, source);
            if (appConf != null) {
                instancesPerBytes.put(wrapper, appConf);
            }
        }
        return appConf;
    }

    private static AppConf parse(byte[] xmlBytes, String source) {
        boolean logEnabled = RebelLog.isEnabled();
        // Logs the whole contents, decoded with the platform default charset.
        if (logEnabled) RebelLog.log(new StringBuffer("rebel.xml contents: ").append(new String(xmlBytes)).toString());
        ConfigLog.record("Config: " + FILENAME);
        // Empty content yields null after the config has been recorded. AppConfUtil.find still
        // keeps such resources with a null conf.
        if (xmlBytes.length == 0) {
            return null;
        }
        return parse(new ByteArrayInputStream(xmlBytes), source);
    }

    /**
     * Any exception during parsing turns into null. For an XmlException the message is printed
     * inline and the error is logged; any other exception is printed along with the error.
     */
    private static AppConf parse(InputStream input, String source) {
        try {
            XmlNode node = XmlParser.parseXml(input);
            ConfigLog.record("Config: " + FILENAME);
            return parse(node, source);
        } catch (Exception e) {
            if (e instanceof XmlException) {
                RebelLog.echoPrefix(new StringBuffer("Error! Failed to read " + FILENAME + ": ").append(e.getMessage()).toString());
                RebelLog.error(e);
            } else {
                RebelLog.echoPrefix("Error! Failed to read " + FILENAME + ":");
                RebelLog.errorEcho(e);
            }
            return null;
        }
    }

    private static AppConf parse(XmlNode node, String source) {
        ResourceConf resources = ResourceConf.read(node, source);
        // A null ResourceConf means no AppConf is built.
        if (resources == null) {
            return null;
        }
        return new AppConf(resources);
    }

}
