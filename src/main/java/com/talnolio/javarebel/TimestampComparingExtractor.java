/*
 * Extracts each archive entry into outputDir unless its stored time equals the one recorded in a
 * previous run. It also records every entry's time into a fresh map for the next run. Extraction
 * failures are logged and the walk goes on.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;

final class TimestampComparingExtractor implements JarEntryVisitor {

    private final Map timestamps;
    private final Map previousTimestamps;
    private final File outputDir;

    TimestampComparingExtractor(Map timestamps, Map previousTimestamps,
        File outputDir) {
        this.timestamps = timestamps;
        this.previousTimestamps = previousTimestamps;
        this.outputDir = outputDir;
    }

    public void handle(InputStream in, ZipEntry zipEntry) throws IOException {
        String name = zipEntry.getName();
        Long ts = null;
        if (zipEntry.getTime() != -1) {
            ts = new Long(zipEntry.getTime());
        }
        // The time is recorded before the comparison and dropped again when extraction fails.
        timestamps.put(name, ts);
        // Example: the previous map holds 1000 for the name; an entry time of 1000 skips
        // extraction, 2000 extracts, and an entry without a time (-1, stored as null) is always
        // extracted.
        if (ts == null || !ts.equals(previousTimestamps.get(name))) {
            try {
                checkInsideOutputDir(name);
                StreamUtils.extractEntry(in, name, zipEntry.isDirectory(),
                    outputDir);
            } catch (IOException e) {
                // Dropping the name means the next run finds no previous time and tries the entry
                // again.
                timestamps.remove(name);
                RebelLog.echoPrefix("Could not write file '" + new File(outputDir,
                    name) + "':");
                RebelLog.errorEcho(e);
            }
        }
    }

    private void checkInsideOutputDir(String name) throws IOException {
        String base = outputDir.getCanonicalPath();
        String target = new File(outputDir, name).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base
            + File.separator;
        if (!target.equals(base) && !target.startsWith(prefix)) {
            throw new IOException("Entry '" + name + "' is outside of '"
                + outputDir + "'");
        }
    }
}
