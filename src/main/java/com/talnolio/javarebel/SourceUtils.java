package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.zeroturnaround.javarebel.RebelServletContext;

public class SourceUtils {

  /** An archive file or a directory of the given type ("JAR", "WAR" or "EAR"). */
  public static ApplicationSource createSource(final File file, final String type) {
    if (file.isDirectory()) {
      if ("EAR".equals(type)) return new GlassFish2EarDir(file);
      return new DirectorySource(file);
    }
    return new ApplicationSource() {
      public void packTo(File archive) {
        try {
          FileUtil.copyFile(file, archive, true);
        } catch (IOException e) {
          throw new RuntimeException("Could not copy '" + file + "' to '" + archive + "'", e);
        }
      }

      public void unpackTo(File dir) {
        JarWalker.extract(file, dir);
        if ("EAR".equals(type)) {
          // Modules stand unpacked, as the application's directories.
          for (Iterator it = MetadataReader.readEntries(dir).iterator(); it.hasNext();) {
            File module = new File(dir, (String) it.next());
            if (module.isFile()) JarWalker.expandJar(module);
          }
        }
        renameJarsByName(new File(new File(dir, "WEB-INF"), "lib"));
      }

      public String getLocation() {
        return file.getPath();
      }

      public String toString() {
        return type + " '" + file + "'";
      }
    };
  }

  /** The directory the servlet context serves. */
  public static ApplicationSource createServletSource(RebelServletContext context) {
    String path = context.getRealPath("/");
    if (path == null) throw new IllegalStateException("Web application is not deployed as a directory: " + context);
    return new DirectorySource(new File(path));
  }

  /**
   * Renames each jar in libDir that has its own liverebel.xml to its application name, so that its
   * versions replace one another under one file name.
   */
  public static void renameJarsByName(File libDir) {
    File[] jars = libDir.listFiles(FileUtils.jarFilter);
    if (jars == null) return;
    for (int i = 0; i < jars.length; i++) {
      DeployMetadata metadata = MetadataReader.readMetadata(jars[i]);
      if (metadata == null) continue;
      File named = new File(libDir, metadata.getAppName() + ".jar");
      if (!named.equals(jars[i]) && !jars[i].renameTo(named)) {
        throw new IllegalStateException("Could not rename '" + jars[i] + "' to '" + named + "'");
      }
    }
  }

  private static class DirectorySource extends ApplicationSource {
    private final File dir;

    DirectorySource(File dir) {
      this.dir = dir;
    }

    public void packTo(File archive) {
      JarWalker.copyAll(dir, archive);
    }

    public void unpackTo(File destDir) {
      FileUtils.copyDirectory(dir, destDir);
    }

    public String getLocation() {
      return dir.getPath();
    }

    public String toString() {
      return "directory '" + dir + "'";
    }
  }
}
