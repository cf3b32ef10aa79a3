package com.talnolio.javarebel;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Where the agent (and other classes) were loaded from, and the agent's error helpers.
 */
public class AgentLocator {

  /** The agent jar, or null when the agent classes are not loaded from a jar. */
  public static File getAgentJar() {
    URL url = getClassUrl(AgentLocator.class);
    return url != null && url.toString().startsWith("jar:") ? getJarFile(url) : null;
  }

  /** The jar (or class-path directory) the agent classes come from. */
  public static File getJarFile() {
    return locate(AgentLocator.class);
  }

  public static File locate() {
    return getJarFile();
  }

  public static File getClassDirectory() {
    return getJarFile();
  }

  /** The jar or class-path directory of a class, or null when it cannot be told. */
  public static File locate(Class c) {
    URL url = getClassUrl(c);
    File f = getJarFile(url);
    if (f == null || !url.toString().startsWith("file:")) return f;
    // from the class file up to the class-path root
    for (int i = c.getName().split("\\.").length; i > 0 && f != null; i--) f = f.getParentFile();
    return f;
  }

  /** The URL of a class's class file (boot classes have no code source on JDK 9+). */
  public static URL getClassUrl(Class c) {
    String name = c.getName();
    return c.getResource(name.substring(name.lastIndexOf('.') + 1) + ".class");
  }

  /** The jar of a "jar:file:...!/..." URL, the file of a "file:..." URL; null for other URLs. */
  public static File getJarFile(URL url) {
    if (url == null) return null;
    String s = url.toString();
    try {
      if (s.startsWith("jar:file:")) {
        return new File(URLDecoder.decode(s.substring("jar:file:".length(), s.indexOf("!/")).replace("+", "%2B"), "UTF-8"));
      }
      if (s.startsWith("file:")) {
        return new File(URLDecoder.decode(s.substring("file:".length()).replace("+", "%2B"), "UTF-8"));
      }
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError(e);
    }
    return null;
  }

  public static String getPackageName(String className) {
    int i = className.lastIndexOf('.');
    return i == -1 ? "" : className.substring(0, i);
  }

  public static String getPackageOf(Class c) {
    return getPackageName(c.getName());
  }

  public static String identityToString(Object o) {
    return o == null ? "null" : o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }

  public static String dumpToString(Object o) {
    return identityToString(o) + "[" + o + "]";
  }

  /** An unchecked throwable to throw in place of t. */
  public static RuntimeException wrap(Throwable t) {
    if (t instanceof Error) throw (Error) t;
    return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
  }

  public static RuntimeException rethrow(Throwable t) {
    return wrap(t);
  }

  /** Echoes the error, then wraps it. */
  public static RuntimeException errorEchoAndWrap(Throwable t) {
    RebelLog.errorEcho(t);
    return wrap(t);
  }

  /** A fatal error: echoed, then thrown as an Error. */
  public static Error fatal(Throwable t) {
    RebelLog.errorEcho(t);
    return t instanceof Error ? (Error) t : new Error(t);
  }

  public static void handleError(Throwable t) {
    RebelLog.error(t);
  }

  public static void reportError(Throwable t) {
    RebelLog.errorEcho(t);
  }
}
