package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;
import org.zeroturnaround.javarebel.support.FileResource;
import org.zeroturnaround.javarebel.support.URLResource;

/**
 * Conversions between URLs, resources and class paths. Null arrays stand for "none found".
 */
public class ResourceUtil {

  private static Method findResourceMethod;
  private static Method findResourcesMethod;

  /**
   * A file URL gives a FileResource, any other URL a URLResource, null gives null.
   */
  public static Resource asResource(URL url) {
    if (url == null) return null;
    if ("file".equals(url.getProtocol())) return new FileResource(url);
    return new URLResource(url);
  }

  public static Resource[] asArray(Resource resource) {
    return resource == null ? null : new Resource[] { resource };
  }

  public static Resource[] asResources(Enumeration urls) {
    return urls == null ? null : asResources(Collections.list(urls));
  }

  public static Resource[] asResources(Collection urls) {
    if (urls == null || urls.isEmpty()) return null;
    List result = new ArrayList();
    for (Iterator it = urls.iterator(); it.hasNext();) {
      Resource resource = asResource((URL) it.next());
      if (resource != null) result.add(resource);
    }
    return result.isEmpty() ? null : (Resource[]) result.toArray(new Resource[result.size()]);
  }

  /**
   * The class file of a dotted class name, looked up in the source.
   */
  public static Resource getClassResource(ResourceSource source, String className) {
    return source.getLocalResource(className.replace('.', '/') + ".class");
  }

  /**
   * The loader's own findResource, without asking its parents.
   */
  public static URL findResource(ClassLoader loader, String name) {
    try {
      if (findResourceMethod == null) {
        Method m = ClassLoader.class.getDeclaredMethod("findResource", new Class[] { String.class });
        m.setAccessible(true);
        findResourceMethod = m;
      }
      return (URL) findResourceMethod.invoke(loader, new Object[] { name });
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The loader's own findResources, without asking its parents. Null when none is found.
   */
  public static URL[] findResources(ClassLoader loader, String name) {
    try {
      if (findResourcesMethod == null) {
        Method m = ClassLoader.class.getDeclaredMethod("findResources", new Class[] { String.class });
        m.setAccessible(true);
        findResourcesMethod = m;
      }
      URL[] urls = toURLs((Enumeration) findResourcesMethod.invoke(loader, new Object[] { name }));
      return urls.length == 0 ? null : urls;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static URL[] toURLs(Enumeration urls) {
    if (urls == null) return new URL[0];
    List list = Collections.list(urls);
    return (URL[]) list.toArray(new URL[list.size()]);
  }

  /**
   * Null gives an empty enumeration.
   */
  public static Enumeration toEnumeration(URL[] urls) {
    if (urls == null) return Collections.enumeration(Collections.EMPTY_LIST);
    List list = new ArrayList();
    for (int i = 0; i < urls.length; i++) {
      list.add(urls[i]);
    }
    return Collections.enumeration(list);
  }

  /**
   * The first array's URLs come first. A null array gives the other.
   */
  public static URL[] concat(URL[] first, URL[] second) {
    if (first == null) return second;
    if (second == null) return first;
    URL[] result = new URL[first.length + second.length];
    System.arraycopy(first, 0, result, 0, first.length);
    System.arraycopy(second, 0, result, first.length, second.length);
    return result;
  }

  /**
   * File paths joined with the path separator. Null or no file URL gives null.
   */
  public static String toClassPath(URL[] urls) {
    if (urls == null) return null;
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < urls.length; i++) {
      if (!"file".equals(urls[i].getProtocol())) continue;
      if (buf.length() > 0) buf.append(File.pathSeparatorChar);
      buf.append(new FileResource(urls[i]).getFile().getPath());
    }
    return buf.length() == 0 ? null : buf.toString();
  }

  /**
   * Either part may be null or empty.
   */
  public static String concatClassPath(String first, String second) {
    if (first == null || first.length() == 0) return second;
    if (second == null || second.length() == 0) return first;
    return first + File.pathSeparatorChar + second;
  }

  public static InputStream asInputStream(URL url) throws IOException {
    return url.openStream();
  }

  /**
   * Opens the URL without the connection cache, so a changed file is read anew. Null gives null.
   */
  public static InputStream asRawInputStream(URL url) throws IOException {
    if (url == null) return null;
    URLConnection con = url.openConnection();
    con.setUseCaches(false);
    return con.getInputStream();
  }

}
