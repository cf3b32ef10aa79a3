package com.talnolio.javarebel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Reads, extracts and packs zip archives. I/O failures come out as RuntimeException.
 */
public class JarWalker {

  /**
   * Visits every entry in archive order with a stream of its contents.
   */
  public static void walk(File zip, JarEntryVisitor visitor) {
    try {
      ZipFile zf = new ZipFile(zip);
      try {
        for (Enumeration e = zf.entries(); e.hasMoreElements();) {
          ZipEntry entry = (ZipEntry) e.nextElement();
          InputStream in = zf.getInputStream(entry);
          try {
            visitor.handle(in, entry);
          }
          finally {
            in.close();
          }
        }
      }
      finally {
        zf.close();
      }
    }
    catch (IOException e) {
      throw new RuntimeException("Could not read '" + zip + "'", e);
    }
  }

  public static void walk(File zip, JarStreamVisitor visitor) {
    try {
      ZipFile zf = new ZipFile(zip);
      try {
        for (Enumeration e = zf.entries(); e.hasMoreElements();) {
          visitor.visitEntry((ZipEntry) e.nextElement());
        }
      }
      finally {
        zf.close();
      }
    }
    catch (IOException e) {
      throw new RuntimeException("Could not read '" + zip + "'", e);
    }
  }

  public static boolean containsEntry(File zip, String name) {
    try {
      ZipFile zf = new ZipFile(zip);
      try {
        return zf.getEntry(name) != null;
      }
      finally {
        zf.close();
      }
    }
    catch (IOException e) {
      throw new RuntimeException("Could not read '" + zip + "'", e);
    }
  }

  /**
   * The bytes of the entry, or null when the archive has no such entry.
   */
  public static byte[] readEntry(File zip, String name) {
    try {
      ZipFile zf = new ZipFile(zip);
      try {
        ZipEntry entry = zf.getEntry(name);
        if (entry == null) return null;
        InputStream in = zf.getInputStream(entry);
        try {
          return StreamUtil.readFully(in);
        }
        finally {
          in.close();
        }
      }
      finally {
        zf.close();
      }
    }
    catch (IOException e) {
      throw new RuntimeException("Could not read '" + zip + "'", e);
    }
  }

  /**
   * Extracts every entry under dir; files keep the entry times.
   */
  public static void extract(File zip, final File dir) {
    walk(zip, new JarEntryVisitor() {
      public void handle(InputStream in, ZipEntry entry) throws IOException {
        File file = StreamUtils.extractEntry(in, entry.getName(), entry.isDirectory(), dir);
        if (entry.getTime() != -1) file.setLastModified(entry.getTime());
      }
    });
  }

  /**
   * Replaces the archive file by a directory of the same name holding its contents.
   */
  public static void expandJar(File jar) {
    File tmp = new File(jar.getParentFile(), jar.getName() + ".expanding");
    extract(jar, tmp);
    if (!jar.delete() || !tmp.renameTo(jar)) {
      throw new RuntimeException("Could not expand '" + jar + "'");
    }
  }

  /**
   * Packs the contents of dir into the archive zip.
   */
  public static void copyAll(File dir, File zip) {
    copyMapped(dir, zip, null);
  }

  /**
   * Packs the contents of dir into the archive zip, each entry name passed through the mapper.
   */
  public static void copyMapped(File dir, File zip, NameMapper mapper) {
    try {
      ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip)));
      try {
        String root = dir.getPath();
        LinkedList todo = new LinkedList();
        todo.add(dir);
        while (!todo.isEmpty()) {
          File[] children = ((File) todo.removeFirst()).listFiles();
          if (children == null) continue;
          for (int i = 0; i < children.length; i++) {
            File child = children[i];
            String name = child.getPath().substring(root.length() + 1).replace(File.separatorChar, '/');
            if (child.isDirectory()) {
              name += "/";
              todo.add(child);
            }
            ZipEntry entry = new ZipEntry(mapper == null ? name : mapper.mapName(name));
            entry.setTime(child.lastModified());
            out.putNextEntry(entry);
            if (child.isFile()) {
              InputStream in = new FileInputStream(child);
              try {
                StreamUtil.copy(in, out);
              }
              finally {
                in.close();
              }
            }
            out.closeEntry();
          }
        }
      }
      finally {
        out.close();
      }
    }
    catch (IOException e) {
      throw new RuntimeException("Could not pack '" + dir + "' to '" + zip + "'", e);
    }
  }
}
