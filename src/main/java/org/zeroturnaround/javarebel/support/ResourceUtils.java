package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Helpers for file and jar URLs.
 */
public class ResourceUtils {

  private static final String JAR_SEPARATOR = "!/";

  /**
   * jar:, zip: and wsjar: URLs point into an archive.
   */
  public static boolean isJarURL(URL url) {
    String protocol = url.getProtocol();
    return "jar".equals(protocol) || "zip".equals(protocol) || "wsjar".equals(protocol);
  }

  public static boolean isFileURL(URL url) {
    return "file".equals(url.getProtocol());
  }

  /**
   * jar:file:/a/b.jar!/c/D.class gives file:/a/b.jar.
   */
  public static URL extractJarFileURL(URL jarUrl) {
    String file = jarUrl.getFile();
    int separator = file.indexOf(JAR_SEPARATOR);
    if (separator == -1) return jarUrl;
    String jarFile = file.substring(0, separator);
    try {
      return new URL(jarFile);
    }
    catch (MalformedURLException e) {
      // A bare path without a protocol is a file path.
      if (!jarFile.startsWith("/")) jarFile = "/" + jarFile;
      try {
        return new URL("file:" + jarFile);
      }
      catch (MalformedURLException e2) {
        throw new IllegalArgumentException(e2.getMessage());
      }
    }
  }

  /**
   * jar:file:/a/b.jar!/c/D.class gives c/D.class, decoded.
   */
  public static String extractJarEntryPath(URL jarUrl) {
    String file = jarUrl.getFile();
    int separator = file.indexOf(JAR_SEPARATOR);
    if (separator == -1) return null;
    return decode(file.substring(separator + JAR_SEPARATOR.length()));
  }

  /**
   * The local file of the URL's path, decoded.
   */
  public static File getFile(URL url) {
    return new File(decode(url.getPath()));
  }

  private static String decode(String path) {
    try {
      return URLDecoder.decode(path.replaceAll("\\+", "%2B"), "UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e.getMessage());
    }
  }

}
