/*
 * Derives where a cached copy of an archive lives. Each name joins up to three trailing path
 * elements of the archive with a hash of its path plus either the filter text or the deep flag.
 * Files sit in an "archives" folder under the application data directory, which is created when
 * the class loads.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class ArchiveFiles {
  
  private static final File ARCHIVE_DIR = createArchiveDir();

  private static File createArchiveDir() {
    File dir = new File(WorkDirectory.getAppDataDirectory(), "archives");
    if (!dir.exists()) {
      if (!dir.mkdirs()) {
        throw new RuntimeException("could not create directory '" + dir + "'"); 
      }
    }
    return dir;
  }
  
  public static File archiveFor(File archive, PathFilter filter) {
    String path = archive.getPath();
    // The match-all filter adds nothing, so a null filter and the match-all filter map to the same
    // file.
    if (filter != null && !DefaultFilters.matchAll.equals(filter)) {
      path += filter;
    }
    return archiveFile(dirKey(archive), path);
  }

  public static File archiveFor(File archive, boolean deep) {
    return archiveFile(dirKey(archive), archive.getPath() + deep);
  }

  private static File archiveFile(String key, String hashRegion) {
    return new File(ARCHIVE_DIR, key + '_' + HashUtil.hash(hashRegion));
  }

  public static File archiveFor(File archive) {
    return TempFiles.tempFileFor(dirKey(archive));
  }

  private static String dirKey(File archive) {
    List result = new LinkedList();
    File elem = archive;
    // Walks upward and prepends each name, so /x/a/b/lib.jar gives a_b_lib.jar.
    for (int i = 0; i < 3 && elem != null; i++, elem = elem.getParentFile()) {
      result.add(0, elem.getName());
    }
    return StringUtil.join(result, '_');
  }

}
