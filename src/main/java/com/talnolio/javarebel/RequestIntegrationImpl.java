/*
 * Dispatches servlet request events to request listeners, which are either global or tied to one
 * servlet context. Per-context lists live in a weak map keyed by the context; a context is
 * unwrapped to its facade first, so registration and dispatch agree on the key. Each fire method
 * calls the global listeners first and then the context's own list. Raw-request dispatch stops at
 * the first listener that claims the request, while before and finally events reach every
 * listener. Listener failures are logged and never reach the caller.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestIntegration;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class RequestIntegrationImpl implements RequestIntegration {

  /**
   * Static, so listeners registered through any instance are shared by all instances.
   */
  private static final List globalListeners = new BytecodeProcessorList();

  /**
   * Weak keys let an entry vanish once its context is otherwise unreachable. Compound steps lock
   * the map itself, which is the synchronized wrapper's own monitor.
   */
  private static final Map  contextListeners = Collections.synchronizedMap(new WeakHashMap());
  
  /**
   * Gets or creates the list under the map's lock, so two threads registering for the same new
   * context share one list. The caller must pass an already unwrapped context.
   */
  private List listenersFor(RebelServletContext context) {
    synchronized (contextListeners) {
      List group = (List)contextListeners.get(context);
      if (group == null) {
        group = new BytecodeProcessorList();
        contextListeners.put(context, group);
      }
      return group;
    }
  }

  /**
   * Returns true as soon as any listener's rawRequest returns true, and the remaining listeners
   * are not called. For example, with globals A and B where A answers true, B and every context
   * listener are skipped.
   */
  public boolean fireRawRequest(RebelServletContext context, Object request, Object response) {
    
    Iterator it = globalListeners.iterator();
    while (it.hasNext()) {
      RequestListener listener = (RequestListener)it.next();
      if (invokeRawRequest(listener, request, response)) {
        return true;
      }
    }

    // Plain lookup under the same unwrapped key as registration, so a context with no listeners
    // never gets a map entry here.
    List group = (List)contextListeners.get(unwrapFacade(context));
    if (group != null) {
      it = group.iterator();
      while (it.hasNext()) {
        RequestListener listener = (RequestListener)it.next();
        if (invokeRawRequest(listener, request, response)) {
          return true;
        }
      }
    }
    
    // Reached only when no listener took the request, either because there were none or because
    // all declined.
    if (RebelLog.isTraceEnabled()) {
      RebelLog.trace("No request listeners for " + MiscUtil.identityToString(context));
    }
    return false;
  }

  /**
   * Every listener is called, globals before context ones, even if earlier ones failed;
   * fireRequestFinally follows the same order.
   */
  public void fireBeforeRequest(RebelServletContext context) {
    Iterator it = globalListeners.iterator();
    while (it.hasNext()) {
      RequestListener listener = (RequestListener)it.next();
      invokeBeforeRequest(listener);
    }
    List group = (List)contextListeners.get(unwrapFacade(context));
    if (group != null) {
      it = group.iterator();
      while (it.hasNext()) {
        RequestListener listener = (RequestListener)it.next();
        invokeBeforeRequest(listener);
      }
    }
  }

  public void fireRequestFinally(RebelServletContext context) {
    Iterator it = globalListeners.iterator();
    while (it.hasNext()) {
      RequestListener listener = (RequestListener)it.next();
      invokeRequestFinally(listener);
    }
    List group = (List)contextListeners.get(unwrapFacade(context));
    if (group != null) {
      it = group.iterator();
      while (it.hasNext()) {
        RequestListener listener = (RequestListener)it.next();
        invokeRequestFinally(listener);
      }
    }    
  }

  /**
   * Catches Throwable, errors included, so one broken listener cannot abort dispatch. A throwing
   * listener leaves the result false, and dispatch moves on to the next listener.
   */
  private boolean invokeRawRequest(RequestListener listener, Object request, Object response) {
    boolean result = false;
    try {
      result = listener.rawRequest(request, response);
      if (result && RebelLog.isEnabled()) {
        RebelLog.log("Request listener " + MiscUtil.identityToString(listener) + " fully managed a request");
      }
    } catch (Throwable ex) {
      RebelLog.echoPrefix("An error occured in a request listener while handling raw request:");
      RebelLog.errorEcho(ex);
    }
    return result;
  }
  
  private void invokeBeforeRequest(RequestListener listener) {
    try {
      listener.beforeRequest();
    } catch (Throwable ex) {
      RebelLog.echoPrefix("An error occured in a request listener while handling before request event:");
      RebelLog.errorEcho(ex);
    }
  }
  
  private void invokeRequestFinally(RequestListener listener) {
    try {
    listener.requestFinally();
    } catch (Throwable ex) {
    RebelLog.echoPrefix("An error occured in a request listener while handling request finally event:");
    RebelLog.errorEcho(ex);
    }    
  }
  
  /**
   * Unwraps before creating the list, so the key matches the one the fire methods compute from the
   * same context.
   */
  public void addRequestListener(RebelServletContext context, RequestListener listener) {
    context = unwrapFacade(context);
    listenersFor(context).add(listener);
    if (RebelLog.isEnabled()) {
      RebelLog.log("Added request listener " + MiscUtil.identityToString(listener) + 
          " for servlet context " + MiscUtil.identityToString(context));
    }
  }

  public void removeRequestListener(RebelServletContext context, RequestListener listener) {
    context = unwrapFacade(context);
    // Uses a plain get rather than listenersFor, so removing from an unknown context creates no
    // empty list; it only logs.
    List group = (List)contextListeners.get(context);
    if (group == null) {
      RebelLog.log("Cannot remove request listener " + MiscUtil.identityToString(listener) + " of unknowwn servlet context " + MiscUtil.identityToString(context));
      return;
    }
    if (group.remove(listener)) {
      if (RebelLog.isEnabled()) {
        RebelLog.log("Removed request listener " + MiscUtil.identityToString(listener) + 
            " of servlet context " + MiscUtil.identityToString(context));
      }
    } else if (RebelLog.isEnabled()) {
      RebelLog.log("Cannot remove unknown request listener " + MiscUtil.identityToString(listener) + 
          " of servlet context " + MiscUtil.identityToString(context));
    }
  }

  public void addRequestListener(RequestListener listener) {
    globalListeners.add(listener);
    if (RebelLog.isEnabled()) {
      RebelLog.log("Added global request listener " + MiscUtil.identityToString(listener));
    }
  }

  /**
   * If the listener was global, the search stops there. Otherwise it is removed from every context
   * list that holds it, so a listener registered for several contexts is dropped from each.
   */
  public void removeRequestListener(RequestListener listener) {
    if (globalListeners.remove(listener)) {
      if (RebelLog.isEnabled()) {
        RebelLog.log("Removed global request listener " + MiscUtil.identityToString(listener));
      }
      return;
    }
    boolean removed = false;
    // Iterating a synchronized map's views needs the map's lock held by hand, or a concurrent
    // registration for a new context could break the iteration.
    synchronized (contextListeners) {
      Iterator it = contextListeners.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry entry = (Map.Entry)it.next();
        Object context = entry.getKey();
        List group = (List)entry.getValue();
        if (group.remove(listener)) {
          if (RebelLog.isEnabled()) {
            RebelLog.log("Removed request listener " + MiscUtil.identityToString(listener) + 
                " of servlet context " + MiscUtil.identityToString(context));
          }
          removed = true;
        }
      }
    }
    if (!removed && RebelLog.isEnabled()) {
      RebelLog.log("Cannot remove unknown request listener " + MiscUtil.identityToString(listener));
    }
  }

  /**
   * Swaps a context whose class is exactly org.apache.catalina.core.ApplicationContext for the
   * value of its declared field facade, read by reflection. Subclasses, other classes and null
   * come back unchanged. Any failure is logged, and the original context is returned.
   */
  private static RebelServletContext unwrapFacade(RebelServletContext context) {
    RebelServletContext result = context;
    if (context != null) {
      Class clazz = context.getClass();
      if ("org.apache.catalina.core.ApplicationContext".equals(clazz.getName())) {
        try {
          Field f = clazz.getDeclaredField("facade");
          f.setAccessible(true);
          result = (RebelServletContext)f.get(context);
          RebelLog.log("Using " + MiscUtil.identityToString(result) + " instead of " + MiscUtil.identityToString(context));
        } catch (Throwable t) {
          RebelLog.log("Could not get facade of servlet context " + MiscUtil.identityToString(context));
        }
      }
    }
    return result;
  }
}
