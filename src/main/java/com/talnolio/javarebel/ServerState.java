/*
 * Holds one server's deployer, root URLs and per-context paths, and announces each joined
 * root-and-path URL through ServerIntegrationImpl.notifyUrlAdded.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ServerDeployer;

class ServerState {
  public volatile ServerDeployer deployer;

  private final List             urls         = new BytecodeProcessorList();

  private final Map              contextPaths = Collections.synchronizedMap(new WeakHashMap());

  public synchronized void addUrl(String url) {
    urls.add(url);
    Iterator it = contextPaths.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry)it.next();
      org.zeroturnaround.javarebel.RebelServletContext context = (org.zeroturnaround.javarebel.RebelServletContext)entry.getKey();
      String contextPath = (String) entry.getValue();
      ServerIntegrationImpl.notifyUrlAdded(context, url + contextPath);
    }
  }

  public synchronized void addContextPath(org.zeroturnaround.javarebel.RebelServletContext servletContext, String contextPath) {
    contextPaths.put(servletContext, contextPath);
    Iterator it = urls.iterator();
    while (it.hasNext()) {
      String url = (String) it.next();
      ServerIntegrationImpl.notifyUrlAdded(servletContext, url + contextPath);
    }
  }

  /**
   * Returns a fresh list that joins every root with this context's path, in root insertion order.
   * It returns null when this server has no path for the context, which lets urlsFor move on.
   */
  public synchronized List getUrls(org.zeroturnaround.javarebel.RebelServletContext servletContext) {
    String contextPath = (String) contextPaths.get(servletContext);
    if (contextPath == null) {
      return null;
    }
    List result = new ArrayList();
    Iterator it = urls.iterator();
    while (it.hasNext()) {
      String url = (String) it.next();
      result.add(url + contextPath);
    }
    return result;
  }
}
