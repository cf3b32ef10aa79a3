/*
 * Answers servlet resource questions for a context by delegating to one of two context registries,
 * chosen again on every call by ConfigChecks.isEnabled. Registered contexts yield a resource
 * source whose lookups replace the context's own. The transparent variants instead call the
 * context's own methods while RebelState marks a resource lookup as active, during which the
 * replacement checks answer false. Resource listeners are managed only when ConfigChecks is
 * enabled.
 */
package com.talnolio.javarebel;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.ResourceEventListener;
import org.zeroturnaround.javarebel.ServletIntegration;

public class ServletIntegrationImpl implements ServletIntegration {

  /**
   * Later lookups must use the same registry chosen here, so the ConfigChecks result is expected
   * to stay the same for a context's lifetime. RequestCountUtil is registered in both cases.
   */
  public void registerServletContext(RebelServletContext context) {
    if (ConfigChecks.isEnabled()) {
      ServletContextRegistry.registerContext(context);
    } else {
      ServletContextRegistry2.register(context);
    }
    RequestCountUtil.register(context);
  }

  public void unregisterServletContext(RebelServletContext context) {
    if (ConfigChecks.isEnabled()) {
      ServletContextRegistry.unregisterContext(context);
    } else {
      ServletContextRegistry2.unregister(context);
    }
    RequestCountUtil.unregister(context);
  }

  /**
   * Null when the context is not in the chosen registry. Every lookup below then returns null
   * instead of falling back to the context.
   */
  private ServletResourceSource resolveHandler(RebelServletContext context) {
    if (ConfigChecks.isEnabled()) {
      return ServletContextRegistry.getSource(context);
    } else {
      return ServletContextRegistry2.getSource(context);
    }
  }

  public URL[] getRebelURLs(RebelServletContext context) {
    return SDKIntegrationImpl.toURLs(getRebelSources(context), false);
  }

  public RebelSource[] getRebelSources(RebelServletContext context) {
    ServletResourceSource source = resolveHandler(context);
    if (source == null) {
      return null;
    }
    return source.getSources();
  }

  public boolean hasReplacedResources(RebelServletContext context) {
    if (RebelState.isResourceActive()) {
      // a transparent lookup is in progress
      return false;
    }
    if (ConfigChecks.isEnabled()) {
      return ServletContextRegistry.isAttached(context);
    } else {
      return ServletContextRegistry2.isRegistered(context);
    }
  }

  /**
   * Answers false for /WEB-INF/web.xml even for a registered context, so that file always comes
   * from the context itself. Any other path counts as replaced for a registered context, without
   * checking whether the path exists.
   */
  public boolean isResourceReplaced(RebelServletContext context, String path) {
    if (RebelState.isResourceActive()) {
      // a transparent lookup is in progress
      return false;
    }
    if ("/WEB-INF/web.xml".equals(path)) {
      return false;
    }
    if (ConfigChecks.isEnabled()) {
      return ServletContextRegistry.isAttached(context);
    } else {
      return ServletContextRegistry2.isRegistered(context);
    }
  }

  public URL getResource(RebelServletContext context, String path) throws MalformedURLException {
    ServletResourceSource source = resolveHandler(context);
    if (source == null) {
      return null;
    }
    return source.getResource(path);
  }

  public InputStream getResourceAsStream(RebelServletContext context, String path) {
    ServletResourceSource source = resolveHandler(context);
    if (source == null) {
      return null;
    }
    return source.getResourceAsStream(path);
  }

  public Set getResourcePaths(RebelServletContext context, String path) {
    ServletResourceSource source = resolveHandler(context);
    if (source == null) {
      return null;
    }
    return source.getResourcePaths(path);
  }

  public String getRealPath(RebelServletContext context, String path) {
    ServletResourceSource source = resolveHandler(context);
    if (source == null) {
      return null;
    }
    return source.getRealPath(path);
  }

  /**
   * The finally block runs exitResource even if the lookup throws, so RebelState is not left
   * marked active. The other three transparent methods follow the same bracket.
   */
  public String getTransparentRealPath(RebelServletContext context, String path) {
    RebelState.enterResource();
    try {
      return context.getRealPath(path);
    } finally {
      RebelState.exitResource();
    }
  }

  public URL getTransparentResource(RebelServletContext context, String path) throws MalformedURLException {
    RebelState.enterResource();
    try {
      return context.getResource(path);
    } finally {
      RebelState.exitResource();
    }
  }

  public InputStream getTransparentResourceAsStream(RebelServletContext context, String path) {
    RebelState.enterResource();
    try {
      return context.getResourceAsStream(path);
    } finally {
      RebelState.exitResource();
    }
  }

  public Set getTransparentResourcePaths(RebelServletContext context, String path) {
    RebelState.enterResource();
    try {
      return context.getResourcePaths(path);
    } finally {
      RebelState.exitResource();
    }
  }

  /**
   * When ConfigChecks is not enabled, this and the other listener methods do nothing, so listeners
   * are neither stored nor removed.
   */
  public void addResourceListener(RebelServletContext context, ResourceEventListener listener) {
    if (ConfigChecks.isEnabled()) {
      ServletResourceListeners.addListener(context, listener);
    }
  }

  public void addResourceListener(RebelServletContext context, String path, ResourceEventListener listener) {
    if (ConfigChecks.isEnabled()) {
      ServletResourceListeners.addResourceListener(context, path, listener);
    }
  }

  public void removeResourceListener(RebelServletContext context, ResourceEventListener listener) {
    if (ConfigChecks.isEnabled()) {
      ServletResourceListeners.removeListener(context, listener);
    }
  }

  public void removeResourceListener(RebelServletContext context, String path, ResourceEventListener listener) {
    if (ConfigChecks.isEnabled()) {
      ServletResourceListeners.removeResourceListener(context, path, listener);
    }
  }

  public void removeResourceListener(ResourceEventListener listener) {
    if (ConfigChecks.isEnabled()) {
      ServletResourceListeners.removeListenerFromAll(listener);
    }
  }
}
