/*
 * Keeps, per servlet context, the servlet resource source built from the rebel.xml that context
 * can see. register finds the configuration, gets the shared processor for its resources and
 * stores the source that processor yields. getSource and isRegistered read that map, and
 * unregister drops the entry.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.support.resource.conf.AppConf;
import com.talnolio.javarebel.support.resource.conf.AppConfUtil;
import com.talnolio.javarebel.support.resource.conf.ResourceConf;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.RebelServletContext;

public class ServletContextRegistry2 {

  /**
   * Weak keys let an entry vanish once its context is no longer reachable elsewhere; the
   * synchronized wrapper serializes access from different threads.
   */
  private static final Map contextSources = Collections.synchronizedMap(new WeakHashMap());

  public static void register(RebelServletContext ctx) {
    logRegistration(ctx);
    AppConf appConf = AppConfUtil.find(ctx);
    if (appConf == null) {
      if (RebelLog.isEnabled()) {
        RebelLog.log("No 'rebel.xml' found by Servlet Context '" + AgentLocator.identityToString(ctx) + "'");
      }
      return;
    }

    if (RebelLog.isEnabled()) {
      RebelLog.log("Found the following 'rebel.xml' by Servlet Context '" + AgentLocator.identityToString(ctx) + "': " + appConf);
    }

    ResourceConf resources = appConf.getResources();

    // A rebel.xml without resources leaves the context unregistered.
    if (resources != null) {
      attachSource(resources, ctx);
    }
  }

  private static void logRegistration(RebelServletContext ctx) {
    if (RebelLog.isEnabled()) {
      String realPath = null;
      // Both calls are guarded and any Throwable is ignored so logging never stops registration;
      // exitResource sits in finally so it follows enterResource.
      try {
        RebelState.enterResource();
        realPath = ctx.getRealPath("/");
      } catch (Throwable t) {
        // ignore
      } finally {
        RebelState.exitResource();
      }
      String ctxToString = null;
      try {
        ctxToString = ctx.toString();
      } catch (Throwable t) {
        // ignore
      }
      RebelLog.log("Registering Servlet Context '" + AgentLocator.identityToString(ctx) + "' [" + realPath + "] (" + ctxToString + ")");
    }
  }

  public static void unregister(RebelServletContext ctx) {
    if (RebelLog.isEnabled()) {
      RebelLog.log("Unregistering Servlet Context '" + AgentLocator.identityToString(ctx) + "'");
    }
    contextSources.remove(ctx);
  }

  public static ServletResourceSource getSource(RebelServletContext context) {
    return (ServletResourceSource) contextSources.get(context);
  }

  /**
   * True only after a non-null source was stored, so a context with a rebel.xml but no servlet
   * content reports false.
   */
  public static boolean isRegistered(RebelServletContext context) {
    return contextSources.containsKey(context);
  }

  private static void attachSource(ResourceConf conf, RebelServletContext ctx) {
    ResourceConfProcessor proc = ResourceConfProcessor.getOrCreate(conf);
    ServletResourceSource source = proc.getServletContextSource(ctx);
    if (source != null) {
      contextSources.put(ctx, source);
      if (RebelLog.isEnabled()) {
        RebelLog.log("Servlet context '" + AgentLocator.identityToString(ctx) + "' attached to the source '" + source + "'.");
      }
    }
  }
}
