package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ResourceEventListener;

public class ResourceListenerFactory {
  /**
   * The resource listeners of the web application (group) whose WEB-INF/lib holds the jar, or
   * null when that application has no servlet context.
   */
  public static ResourceEventListener createLibListener(String group, String jarName) {
    RebelServletContext context = ServletContextRegistry.getContextByToken(group);
    return context == null ? null : ServletResourceListeners.getRegistry(context);
  }
}
