/*
 * Loads jrebel properties once, when the class is initialized. It fetches them as a JSON object
 * from the command center and registers them under a command-center source name. A successful
 * fetch is also written to lr-center.properties in the app data directory. When the fetch fails,
 * that file is loaded instead if it exists. Fetch errors and save IOExceptions are logged rather
 * than thrown.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.json.simple.JSONObject;
import com.talnolio.bundled.org.json.simple.JSONValue;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Synchronizes jrebel properties from command center
 *
 */
public class RebelPropertiesSync {
    private static final Logger log = LoggerFactory.getInstance().prefix("LiveRebel: ");

    static {
        // The same file is written on success and read on failure, so the last fetched set is used
        // when a later fetch fails.
        File propertiesFile = new File(WorkDirectory.getAppDataDirectory(), "lr-center.properties");
        String source = "LiveRebel Command Center";
        // Null means the fetch threw; any failure, including a reply that is not a JSON object,
        // sends control to the local file.
        Properties properties = fetchRebelProperties();
        if (properties != null) {
            // Registered before saving, so these properties apply even if writing the local copy
            // fails.
            RebelProperties.addProperties(properties, source);
            // Keep a local copy of the fetched properties
            saveProperties(properties, propertiesFile);
        } else {
            RebelLog.log("No rebel properties found from " + source);

            // Fall back to the local copy, if it exists
            if (propertiesFile.isFile()) {
                // Here the file path, not the command center label, is passed as the source name.
                RebelProperties.addProperties(RebelProperties.loadProperties(propertiesFile), propertiesFile.toString());
            }
        }
    }

    private static Properties fetchRebelProperties() {
        try {
            String xml = "/comSatStation/getRebelProperties";
            CommandCenterClient client = LiveRebelAgent.client;

            log.log("Fetching rebel properties...");
            // The reply must be a JSON object. Other JSON raises a ClassCastException, and a null
            // parse result makes putAll throw; both are caught below.
            JSONObject parse = (JSONObject)JSONValue.parse(client.get(xml));
            Properties p = new Properties();
            p.putAll(parse);
            return p;
        } catch (Throwable t) {
            if (t instanceof CategorizedException) {
                CategorizedException setup = (CategorizedException) t;
                log.log("Executing '" + setup.getCategory() + "' failed wtih status code " + setup.getCode() + ": " + setup.getMessage());
            } else if (t instanceof SetupException) {
                log.log(t.getMessage());
            } else {
                log.error(t);
            }
        }

        // Reached only after a logged failure; the static block treats null as the signal to fall
        // back to the local copy.
        return null;
    }

    private static void saveProperties(Properties properties, File propertiesFile) {
        BufferedOutputStream stream = null;
        try {
            stream = new BufferedOutputStream(new FileOutputStream(propertiesFile));
            properties.store(stream, null);
            log.log("Properties saved to '" + propertiesFile + "'.");
        } catch (IOException e) {
            log.log("Could not save properties to '" + propertiesFile + "':");
            log.error(e);
        } finally {
            // Closing in finally releases the file handle even when store throws.
            StreamUtil.close(stream);
        }

    }
}
