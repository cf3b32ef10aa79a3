/*
 * Extracts every archive entry into outputDir with no comparison, recording each entry's stored
 * time by entry name, or null when the entry has none.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;

final class TimestampRecordingHandler implements JarEntryVisitor {

    private final Map timestamps;
    private final File outputDir;

    TimestampRecordingHandler(Map timestamps, File outputDir) {
        this.timestamps = timestamps;
        this.outputDir = outputDir;
    }

    public void handle(InputStream in, ZipEntry zipEntry) throws IOException {
        String name = zipEntry.getName();
        Long ts = null;
        if (zipEntry.getTime() != -1) {
            ts = new Long(zipEntry.getTime());
        }
        // The time is put before the check and extraction, and any IOException from them
        // propagates to the caller rather than being logged.
        timestamps.put(name, ts);
        checkInsideOutputDir(name);
        StreamUtils.extractEntry(in, name, zipEntry.isDirectory(), outputDir);
    }

    /**
     * Canonical paths resolve .. segments; the separator-terminated prefix stops a sibling like
     * /out2 from passing for base /out, while the base itself is allowed.
     */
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
