/*
 * Keeps one blocking listener per servlet context in a weak map and registers it with the request
 * integration. Requests to that context wait until unblockRequests removes the listener and
 * releases its waiting threads. Both methods are synchronized on the class.
 */
package com.talnolio.javarebel;

import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestIntegration;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;

/**
 * Convenience for blocking and unblocking requests.
 * 
 */
public class RequestBlocker {

  static final Logger logger = LoggerFactory.getInstance().prefix("RequestBlockUtil: ");
  private static final RequestIntegration requestIntegration = RequestIntegrationFactory.getInstance();
  /**
   * Weak keys let a servlet context that is no longer used, and its listener, be collected.
   * WeakHashMap is not thread-safe, so the methods here touch it only while synchronized.
   */
  public static final Map blockedContexts = new WeakHashMap();

  public static synchronized void blockRequests(RebelServletContext servletContext) {
    BlockingRequestListener listener = new BlockingRequestListener();
    blockedContexts.put(servletContext, listener);
    requestIntegration.addRequestListener(servletContext, listener);
    logger.log("Blocked new requests of " + AgentLocator.identityToString(servletContext));
  }

  /**
   * @return true iff successfully unblocked
   */
  public static synchronized boolean unblockRequests(RebelServletContext servletContext) {
    BlockingRequestListener listener;
    listener = (BlockingRequestListener) blockedContexts.remove(servletContext);
    // False when the context was never blocked here or has already been unblocked.
    if (listener == null) {
      logger.log("Could not unblock requests of " + AgentLocator.identityToString(servletContext));
      return false;
    }
    // The listener is deregistered before unblock, so no new request reaches it, and the threads
    // already waiting are then woken.
    requestIntegration.removeRequestListener(servletContext, listener);
    listener.unblock();
    logger.log("Unblocked requests of " + AgentLocator.identityToString(servletContext));
    return true;
  }

}
