package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * File helpers: Commons IO for copying, moving and deleting, FileUtils for listings.
 */
public class FileUtil {

  /**
   * Deletes everything inside the directory and keeps the directory.
   */
  public static void cleanUp(File dir) throws IOException {
    org.apache.commons.io.FileUtils.cleanDirectory(dir);
  }

  /**
   * Writes the stream to the file and closes the stream.
   */
  public static void copy(InputStream in, File dest) throws IOException {
    org.apache.commons.io.FileUtils.copyInputStreamToFile(in, dest);
  }

  public static void copyFile(File from, File to, boolean preserveFileDate) throws IOException {
    org.apache.commons.io.FileUtils.copyFile(from, to, preserveFileDate);
  }

  /**
   * Deletes a file or a directory with its contents.
   */
  public static void delete(File file) throws IOException {
    org.apache.commons.io.FileUtils.forceDelete(file);
  }

  public static boolean deleteQuietly(File file) {
    return org.apache.commons.io.FileUtils.deleteQuietly(file);
  }

  public static void moveDirectory(File from, File to) throws IOException {
    org.apache.commons.io.FileUtils.moveDirectory(from, to);
  }

  public static boolean isJarFile(File file) {
    return FileUtils.isJarFile(file);
  }

  /**
   * The subdirectories under base that the filter matches.
   */
  public static File[] listDirs(File base, PathFilter filter) {
    return FileUtils.listFiles(base, filter);
  }

  /**
   * The files under base that the filter accepts.
   */
  public static File[] listFiles(File base, PathFilter filter) {
    return FileUtils.listFilesMatching(base, filter);
  }
}
