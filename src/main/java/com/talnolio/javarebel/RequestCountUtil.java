/*
 * Tracks running requests per servlet context so callers can wait until a context is idle.
 * register attaches a new RequestCounter as a request listener and stores it in a weak map;
 * unregister detaches it, and awaitIdle looks up the counter and blocks on it. Map access
 * synchronizes on the class, but the wait itself runs outside that lock, so other contexts can
 * register meanwhile.
 */
package com.talnolio.javarebel;

import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestIntegration;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;

public class RequestCountUtil {

  static final Logger logger = LoggerFactory.getInstance().prefix("RequestCountUtil: ");

  private static final RequestIntegration integration = RequestIntegrationFactory.getInstance();
  
  /**
   * Weak keys: an entry vanishes once its context is no longer strongly referenced elsewhere.
   */
  public static final Map contexts = new WeakHashMap();
  
  /**
   * Registering the same context twice replaces the map entry but leaves the earlier listener
   * attached.
   */
  public static synchronized void register(RebelServletContext context) {
    RequestCounter counter = new RequestCounter();
    contexts.put(context, counter);
    integration.addRequestListener(context, counter);
  }
  
  public static synchronized void unregister(RebelServletContext context) {
    RequestCounter counter = (RequestCounter) contexts.remove(context);
    if (counter != null) {
      integration.removeRequestListener(context, counter);
    }
  }

  /**
   * Throws IllegalArgumentException for an unregistered context; the class lock is released before
   * waiting.
   */
  public static boolean awaitIdle(RebelServletContext context, long timeout) {
    RequestCounter counter = getCounter(context);
    return counter.awaitNoRequests(timeout);
  }

  private static synchronized RequestCounter getCounter(RebelServletContext context) {
    RequestCounter counter = (RequestCounter) contexts.get(context);
    if (counter == null) {
      throw new IllegalArgumentException("Unknown servlet context " + AgentLocator.identityToString(context));
    }
    return counter;
  }
  
}
