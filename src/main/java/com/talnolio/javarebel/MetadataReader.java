package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads the type and the liverebel.xml of an application archive or directory.
 */
public class MetadataReader {

  /** Where an application keeps its liverebel.xml: JAR root, WAR classes, EAR META-INF. */
  private static final String[] METADATA_PATHS = {
    "liverebel.xml", "WEB-INF/classes/liverebel.xml", "META-INF/liverebel.xml"
  };

  /** "EAR", "WAR" or "JAR", from the archive's or directory's contents. */
  public static String readType(File file) {
    if (contains(file, "META-INF/application.xml")) return "EAR";
    if (contains(file, "WEB-INF/web.xml") || contains(file, "WEB-INF/classes/liverebel.xml")) return "WAR";
    return "JAR";
  }

  /** The liverebel.xml of an archive or directory, or null when it has none. */
  public static DeployMetadata readMetadata(File file) {
    for (int i = 0; i < METADATA_PATHS.length; i++) {
      byte[] data = readEntry(file, METADATA_PATHS[i]);
      if (data != null) {
        try {
          return DeployMetadata.parse(data);
        } catch (Exception e) {
          throw new IllegalStateException("Could not parse " + METADATA_PATHS[i] + " of '" + file + "': " + e.getMessage(), e);
        }
      }
    }
    return null;
  }

  /** The liverebel.xml of an unpacked application; it must exist. */
  public static DeployMetadata read(File dir) {
    DeployMetadata metadata = readMetadata(dir);
    if (metadata == null) throw new IllegalStateException("No liverebel.xml found in '" + dir + "'");
    return metadata;
  }

  /**
   * The archive entries named in an EAR directory's META-INF/application.xml (modules), which
   * stand unpacked in the directory.
   */
  public static Set readEntries(File dir) {
    final Set entries = new LinkedHashSet();
    byte[] data = readEntry(dir, "META-INF/application.xml");
    if (data == null) return entries;
    ApplicationXmlParser.parse(data, new ApplicationXmlHandler() {
      public void onClientModule(String module) { entries.add(module); }
      public void onIgnoredModule(String module) { entries.add(module); }
      public void onEjbModule(String module) { entries.add(module); }
      public void onJavaModule(String module) { entries.add(module); }
      public void onWebModule(String module, String contextRoot) { entries.add(module); }
    });
    return entries;
  }

  private static boolean contains(File file, String path) {
    return file.isDirectory() ? new File(file, path).isFile() : JarWalker.containsEntry(file, path);
  }

  private static byte[] readEntry(File file, String path) {
    if (file.isDirectory()) {
      File f = new File(file, path);
      if (!f.isFile()) return null;
      try {
        return java.nio.file.Files.readAllBytes(f.toPath());
      } catch (IOException e) {
        throw new IllegalStateException("Could not read '" + f + "'", e);
      }
    }
    return JarWalker.readEntry(file, path);
  }
}
