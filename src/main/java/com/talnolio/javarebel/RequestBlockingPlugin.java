/*
 * Blocks new requests to the application's servlet context when loading starts, then waits for
 * requests already in progress, and unblocks them on stop. The context found in onStart is kept in
 * a field so that onStop releases the same one. The other lifecycle hooks do nothing.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * Consumes and blocks new inbound requests between start and stop.
 * 
 */
public class RequestBlockingPlugin implements PluginLifecycle {

  private static final Logger logger = LoggerFactory.getInstance().productPrefix("RequestBlockingPlugin");
  private long waitTimeout;
  private RebelServletContext servletContext;

  public int getPriority() {
    return 0;
  }

  public void onLoad(PluginContext context) {
  }

  public void onStart(PluginContext context) {
    servletContext = context.getApplication().getServletContext();
    if (servletContext == null) {
      logger.echo("WARNING! Could not block requests as no ServletContext was found for application '" + context.getApplication().getName() + "'.");
      return;
    }
    // Defaults to 30000 when the property is absent; a String value is parsed as a long.
    waitTimeout = context.getLongProperty("requestWaitingTimeout", 30000);
    RequestBlocker.blockRequests(servletContext);
    // Blocking comes first, so new requests are already held when awaitIdle is called with the
    // timeout.
    RequestCountUtil.awaitIdle(servletContext, waitTimeout);
  }

  public void onReady(PluginContext context) {
  }

  public void onChange(PluginContext context) {
  }

  public void onRedeploy(PluginContext context) {
  }

  public void onStop(PluginContext context) {
    // onStart found no servlet context or has not run
    if (servletContext == null) {
      return;
    }
    RequestBlocker.unblockRequests(servletContext);
    // Cleared so that a repeated onStop without a new onStart does nothing.
    servletContext = null;
  }

}
