/*
 * Answers servlet-context resource queries against a virtual source. Each public lookup turns the
 * servlet path into a path relative to the context root: repeated slashes are collapsed, the
 * leading slash is dropped, and '.' and '..' are resolved. A path that climbs above the root
 * yields null. When the first lookup misses, it retries with the trailing slash toggled, so
 * 'WEB-INF' and 'WEB-INF/' both match.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.zeroturnaround.javarebel.RebelSource;

public class ServletResourceSource {

  private final VirtualSource source;

  public ServletResourceSource(final VirtualSource source) {
    this.source = source;
  }

  public URL getResource(String path) throws MalformedURLException {
    // Null and relative paths throw MalformedURLException, while a path above the root returns
    // null instead.
    if (path == null || !path.startsWith("/")) {
      throw new MalformedURLException("Path " + path + " does not start with a \"/\" character");
    }
    String normalized = normalizeServletPath(path);
    URL url = null;
    if (normalized != null) {
      url = this.source.findURL(normalized);
      if (url == null) {
        String altPath;
        // Example: when 'WEB-INF/' misses, 'WEB-INF' is tried next.
        if (normalized.endsWith("/")) {
          altPath = normalized.substring(0, normalized.length() - 1);
        } else {
          altPath = normalized + "/";
        }
        url = this.source.findURL(altPath);
      }
    }

    if (RebelLog.isEnabled()) {
      RebelLog.log("Getting servlet resource URL: " + path + " -> " + url);
    }
    return url;
  }

  /**
   * Unlike getResource, a path without a leading '/' is accepted, and the whole resource is read
   * into memory before a stream over it is returned.
   */
  public InputStream getResourceAsStream(String path) {
    if (path == null) {
      return null;
    }
    String normalized = normalizeServletPath(path);
    InputStream in = null;
    if (normalized != null) {
      byte[] bytes = this.source.readBytes(normalized);
      // The root, normalized to an empty string, gets no retry.
      if (bytes == null && !"".equals(normalized)) {
        String altPath;
        if (normalized.endsWith("/")) {
          altPath = normalized.substring(0, normalized.length() - 1);
        } else {
          altPath = normalized + "/";
        }
        bytes = this.source.readBytes(altPath);
      }
      if (bytes != null) {
        in = new ByteArrayInputStream(bytes);
      }
    }
    if (RebelLog.isEnabled()) {
      if (in != null) {
        RebelLog.log("Getting servlet resource input stream: " + path);
      } else {
        RebelLog.log("Getting servlet resource input stream: " + path + " -> null");
      }
    }
    return in;
  }

  /**
   * Returns null, not an empty set, when the directory is not found; a null path also returns
   * null, while a relative one throws.
   */
  public Set getResourcePaths(String path) throws IllegalArgumentException {
    if (path == null) {
      return null;
    }

    // path must start with '/'
    if (!path.startsWith("/")) {
      throw new IllegalArgumentException("Path " + path + " does not start with a \"/\" character");
    }

    String normalized = normalizeServletPath(path);
    boolean found = false;
    if (normalized != null) {
      found = this.source.hasResource(normalized);
      if (!found && !"".equals(normalized)) {
        String altPath;
        if (normalized.endsWith("/")) {
          altPath = normalized.substring(0, normalized.length() - 1);
        } else {
          altPath = normalized + "/";
        }
        found = this.source.hasResource(altPath);
        if (found) {
          // The listing uses whichever form matched.
          normalized = altPath;
        }
      }
    }
    Set paths = null;
    if (found) {
      paths = prefixPaths(this.source.getPathsIn(normalized));
    }

    if (RebelLog.isEnabled()) {
      RebelLog.log("Getting servlet resource paths: " + path + " -> " + paths);
    }
    return paths;
  }

  /**
   * Resolves to a real file path, falling back to getPath2 when neither slash form has one; a null
   * path or a path above the root gives null.
   */
  public String getRealPath(String path) {
    if (path == null) {
      return null;
    }
    String absolutePath = null;
    String tmp = stripLeadingSlash(path);
    boolean foundAbsolutePath = false;
    tmp = normalizePath(tmp);
    if (tmp != null) {
      foundAbsolutePath = true;
    }
    if (foundAbsolutePath) {
      absolutePath = this.source.getRealPath2(tmp);
      // retry with the trailing slash toggled
      if (absolutePath == null && !"".equals(tmp)) {
        String altPath;
        if (tmp.endsWith("/")) {
          altPath = tmp.substring(0, tmp.length() - 1);
        } else {
          altPath = tmp + "/";
        }
        absolutePath = this.source.getRealPath2(altPath);
      }
    }
    if (absolutePath == null) {
      if (foundAbsolutePath) {
        absolutePath = this.source.getPath2(tmp);
      }
    } else if ("/".equals(path) && !absolutePath.endsWith(File.separator)) {
      absolutePath += File.separator;
    }

    if (RebelLog.isEnabled()) {
      RebelLog.log("Getting servlet resource real path: " + path + " -> " + absolutePath);
    }
    return absolutePath;
  }

  public RebelSource[] getSources() {
    RebelSource[] srcs = this.source.getSources();

    if (RebelLog.isEnabled()) {
      RebelLog.log("Getting servlet context sources: " + (srcs == null ? "null" : Arrays.asList(srcs).toString()));
    }
    return srcs;
  }

  public String toString() {
    return "Servlet resource source [" + this.source.toString() + "]";
  }

  /**
   * Adds a leading '/' to each entry and keeps iteration order in a LinkedHashSet.
   */
  private static Set prefixPaths(Set absolutePaths) {
    Set result = new LinkedHashSet();
    for (Iterator iterator = absolutePaths.iterator(); iterator.hasNext();) {
      String path = (String) iterator.next();
      result.add("/" + path);
    }
    return result;
  }

  /**
   * Normalizes path which is relative to context root.
   * <p/>
   * Absolute paths are never returned. Paths above context root are not allowed.
   * Paths are returned in relative to context root ... format.
   *
   * @param path path to normalize.
   * @return Normalized path or null if it is above context root.
   */
  public static String normalizePath(final String path) {
    // Fast path: a string with no leading '.', no '..', no '/./' and no trailing '/.' is returned
    // unchanged.
    if (!path.startsWith(".") && path.indexOf("..") == -1
        && path.indexOf("/./") == -1 && !path.endsWith("/.")) {
      return path;
    }

    String p2 = path;
    boolean trailingSlash = p2.endsWith("/");
    if (trailingSlash) {
      p2 = p2.substring(0, p2.length() - 1);
    }

    boolean validPath = true;
    List pathElements = new ArrayList();
    // Example: 'a/./b/../c/' is tokenized as a, ., b, .., c, leaving [a, c] and giving 'a/c/'; for
    // 'x/../../y', x is popped and the second '..' finds nothing left, so null is returned.
    for (StringTokenizer tokenizer = new StringTokenizer(p2, "/"); tokenizer.hasMoreTokens();) {
      String token = tokenizer.nextToken();
      if ("..".equals(token)) {
        if (pathElements.isEmpty()) {
          validPath = false;
          break;
        }
        pathElements.remove(pathElements.size() - 1);
      } else if (!".".equals(token)) {
        pathElements.add(token);
      }
    }

    String np = null;
    if (validPath) {
      StringBuffer sb = new StringBuffer();
      for (Iterator iterator = pathElements.iterator(); iterator.hasNext();) {
        sb.append((String) iterator.next());
        if (iterator.hasNext()) {
          sb.append("/");
        }
      }
      // A path that resolves to the root, such as './', becomes the empty string with no slash.
      if (trailingSlash && !pathElements.isEmpty()) {
        sb.append("/");
      }
      np = sb.toString();
    }

    if (RebelLog.isEnabled()) {
      RebelLog.log("Getting absolute path: " + path + " -> " + np);
    }
    return np;
  }

  /**
   * Prepares the path which is relative to context root. Strings
   * will not start with the "/" character.
   * <p/>
   * Paths above context root are not allowed.
   * Paths are returned in relative to context root ... format.
   *
   * @param path path to normalize.
   * @return Stripped path or null if it is above context root.
   */
  private static String normalizeServletPath(String path) {
    // Slashes are collapsed and stripped before normalizing, so '//a//../b' becomes 'a/../b' and
    // then 'b'.
    path = stripLeadingSlash(path);
    return normalizePath(path);
  }

  private static String stripLeadingSlash(String path) {
    path = collapseSlashes(path);
    if (path.startsWith("/")) {
      path = path.substring(1);
    }
    return path;
  }

  /**
   * Merges all consecutive '/' characters into one.
   *
   * @param path path to process
   * @return path where '/' characters can occur only one by one, never more
   */
  private static String collapseSlashes(final String path) {
    StringBuffer sb = new StringBuffer();

    char[] characters = path.toCharArray();
    boolean insideSlashes = false;
    // Example: '//a///b' becomes '/a/b'; the flag stays set through a run of slashes and clears on
    // the next other character.
    for (int i = 0; i < characters.length; i++) {
      char c = characters[i];

      if (c == '/') {
        if (!insideSlashes) {
          insideSlashes = true;
          sb.append(c);
        }
      } else {
        insideSlashes = false;
        sb.append(c);
      }
    }

    return sb.toString();
  }
}
