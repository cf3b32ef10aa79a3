/*
 * Wraps an exploded EAR directory as an ApplicationSource, driven by the module names that
 * MetadataReader.readEntries returns for that directory. Packing stores module directories kept on
 * disk with underscores under their dotted names. Unpacking expands module jars, or moves
 * underscore directories to their dotted names.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class GlassFish2EarDir extends ApplicationSource {

  private final File dir;

  public GlassFish2EarDir(File dir) {
    this.dir = dir;
  }

  private Set getEntries() {
    return MetadataReader.readEntries(dir);
  }

  public void packTo(File fileTo) {
    Set entries = getEntries();

    if (entries.isEmpty()) {
      // no entries in the config file
      JarWalker.copyAll(dir, fileTo);
    } else {
      // Module "web.war" is matched under its on-disk directory name "web_war"; the mapper turns
      // that prefix back into "web.war" inside the archive.
      Set encodedNames = new HashSet();
      for (Iterator it = entries.iterator(); it.hasNext();) {
        String name = (String) it.next();
        encodedNames.add(name.replace('.', '_'));
      }
      JarWalker.copyMapped(dir, fileTo, new UnderscoreNameMapper(this, encodedNames));
    }
  }

  public void unpackTo(File destDir) {

    FileUtils.copyDirectory(dir, destDir);

    // use entries in the config file for jar expansion
    for (Iterator it = getEntries().iterator(); it.hasNext();) {
      String name = (String) it.next();

      File file = new File(destDir, name);
      if (file.isFile()) {
        JarWalker.expandJar(file);
      } else if (!file.exists()) {
        // check underscore-based names
        File old = new File(destDir, name.replace('.', '_'));
        if (old.isDirectory()) {
          try {
            FileUtil.moveDirectory(old, file);
          } catch (IOException e) {
            throw new RuntimeException(e);
          }
        }
      }
    }

    SourceUtils.renameJarsByName(new File(new File(destDir, "WEB-INF"), "lib"));
  }

  public String getLocation() {
    return dir.getPath();
  }

  public String toString() {
    return "GlassFish2EarDir '" + getLocation() + "'";
  }
}
