/*
 * Extracts archive entries into outputDir when their stored time differs from the time recorded
 * for that name in the given map, or when the entry carries no time. The map is only read here,
 * and write failures are logged so the walk continues with the next entry.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;

final class ChangedFileExtractor implements JarEntryVisitor {

    private final Map timestamps;
    private final File outputDir;

    ChangedFileExtractor(Map timestamps, File outputDir) {
        this.timestamps = timestamps;
        this.outputDir = outputDir;
    }

    public void handle(InputStream in, ZipEntry zipEntry) throws IOException {
        String name = zipEntry.getName();
        Long ts = null;
        if (zipEntry.getTime() != -1) {
            ts = new Long(zipEntry.getTime());
        }
        // Example: the map holds 1000 for the name; an entry time of 1000 is skipped, while 2000
        // or no time (-1) is extracted.
        if (ts == null || !ts.equals(timestamps.get(name))) {
            try {
                checkInsideOutputDir(name);
                StreamUtils.extractEntry(in, name, zipEntry.isDirectory(),
                    outputDir);
            } catch (IOException e) {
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
