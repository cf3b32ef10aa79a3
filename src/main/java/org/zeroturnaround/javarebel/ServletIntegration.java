package org.zeroturnaround.javarebel;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

/**
 * Serves a registered servlet context's resources from the places its rebel.xml names. The
 * getTransparent* methods call the container's own implementation.
 */
public interface ServletIntegration {

  void registerServletContext(RebelServletContext context);

  void unregisterServletContext(RebelServletContext context);

  URL[] getRebelURLs(RebelServletContext context);

  RebelSource[] getRebelSources(RebelServletContext context);

  boolean hasReplacedResources(RebelServletContext context);

  boolean isResourceReplaced(RebelServletContext context, String path);

  URL getResource(RebelServletContext context, String path) throws MalformedURLException;

  InputStream getResourceAsStream(RebelServletContext context, String path);

  Set getResourcePaths(RebelServletContext context, String path);

  String getRealPath(RebelServletContext context, String path);

  String getTransparentRealPath(RebelServletContext context, String path);

  URL getTransparentResource(RebelServletContext context, String path) throws MalformedURLException;

  InputStream getTransparentResourceAsStream(RebelServletContext context, String path);

  Set getTransparentResourcePaths(RebelServletContext context, String path);

  void addResourceListener(RebelServletContext context, ResourceEventListener listener);

  void addResourceListener(RebelServletContext context, String path, ResourceEventListener listener);

  void removeResourceListener(RebelServletContext context, ResourceEventListener listener);

  void removeResourceListener(RebelServletContext context, String path, ResourceEventListener listener);

  void removeResourceListener(ResourceEventListener listener);

}
