/*
 * Hides the agent JAR from the application in two ways. It deletes the JAR's path from the class
 * path system properties, and it drops the JAR's URL from URL arrays passed through transform for
 * the JDK application class loader. Both the path and the URL string are computed once from
 * AgentLocation at class init.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Rewrites class path to hide Agent JAR from the application.
 */
public class ClassPathRewriter {
  private static final Logger log = LoggerFactory.getInstance();
  
  private static final File agentFile = AgentLocation.getAgentJar();
  /**
   * Null if the URL cannot be built, and filterUrls then returns arrays unchanged.
   */
  private static final String agentUrl = toUrlString(agentFile);

  /**
   * Removes Agent JAR from java.class.path and sun.boot.class.path.
   */
  public static void removeAgentFromClassPath() {
    if (!FeatureFlags.isHideAgentClassPath()) {
      return;
    }
    removeAgentFromProperty("java.class.path");
    removeAgentFromProperty("sun.boot.class.path");
  }

  private static void removeAgentFromProperty(String name) {
    String value = removePathEntry(System.getProperty(name), agentFile.getPath());
    // An unset property yields null and is left unset.
    if (value != null) System.setProperty(name, value);
  }

  /**
   * Hides Agent JAR from the application class loader.
   * @param urls to remove Agent JAR from.
   * @return URLs without Agent JAR.
   */
  public static URL []  transform(URL[] urls, ClassLoader cl) {
    // Only the loader whose class is named exactly sun.misc.Launcher$AppClassLoader is filtered,
    // and a null or any other loader gets its array back.
    if (cl == null || !"sun.misc.Launcher$AppClassLoader".equals(cl.getClass().getName())) return urls;
    return filterUrls(urls, agentUrl);
  }

  private static String toUrlString(File file) {
    String url = null;
    try {
      url = file.toURI().toURL().toString();
    } catch (MalformedURLException e) {
      log.error(e);
    }
    return url;
  }

  private static String removePathEntry(String classPath, String pathToRemove) {
    if (classPath == null || pathToRemove == null) return classPath;
    // The ordered set keeps entry order and drops duplicates. For example, "a.jar:agent.jar:a.jar"
    // becomes "a.jar" when agent.jar is removed.
    Collection all = new LinkedHashSet();
    all.addAll(Arrays.asList(StringUtil.split(classPath, File.pathSeparator)));
    all.remove(pathToRemove);
    return StringUtil.join(all, File.pathSeparator);
  }

  private static URL[] filterUrls(URL[] urls, String agent) {
    if (urls == null || agent == null) return urls;
    List filtered = new ArrayList();
    for (int i = 0; i < urls.length; i++) {
      URL url = urls[i];
      if (!agent.equals(url.toString())) {
        filtered.add(url);
      }
    }
    return (URL[]) (URL[]) filtered.toArray(new URL[filtered.size()]);
  }
}
