package org.zeroturnaround.javarebel;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

/**
 * The resource methods of a servlet context (the same signatures as javax.servlet.ServletContext),
 * which a container's servlet context class is made to implement.
 */
public interface RebelServletContext {

  String getRealPath(String path);

  URL getResource(String path) throws MalformedURLException;

  InputStream getResourceAsStream(String path);

  Set getResourcePaths(String path);

}
