package org.zeroturnaround.javarebel.integration.gae;

import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * Holds, per thread, the servlet context that a GAE container is initializing.
 */
public class ServletContexxtHelper {

  private static final ThreadLocal current = new ThreadLocal();

  public static void set(RebelServletContext context) {
    current.set(context);
  }

}
