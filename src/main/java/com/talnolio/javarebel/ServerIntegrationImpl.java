/*
 * Tracks per-server state and notifies listeners as servers, deployers, root URLs and context
 * paths are registered. Each server maps, through a static weak map, to a ServerState holding its
 * deployer, roots and context paths. ServerState calls back into notifyUrlAdded whenever it can
 * join a root and a path into a full URL. One server can be named the default, and server
 * listeners learn its deployer whether the deployer or the default is registered first.
 * Application deployers and application listeners are kept per servlet context, and listener
 * failures are logged rather than thrown.
 */
package com.talnolio.javarebel;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ApplicationDeployer;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ServerDeployer;
import org.zeroturnaround.javarebel.ServerIntegration;

public class ServerIntegrationImpl implements ServerIntegration {

  /**
   * Weak keys drop a server's state once the server object is otherwise unreachable. The map is
   * static, so every instance shares it.
   */
  private static final Map serverStates = Collections.synchronizedMap(new WeakHashMap());

  /**
   * Gets or creates the state under the map's lock, so concurrent first calls for one server share
   * a single ServerState.
   */
  private ServerState serverStateFor(Object server) {
    synchronized (serverStates) {
      ServerState result = (ServerState) serverStates.get(server);
      if (result == null) {
        result = new ServerState();
        serverStates.put(server, result);
      }
      return result;
    }
  }

  /**
   * Overwrites any earlier deployer of this server. Listeners are notified only if this server
   * equals the current default; if the default is registered later, registerDefault sends the
   * notice instead.
   */
  public void registerServer(Object server, ServerDeployer state) {
    if (RebelLog.isEnabled()) {
      RebelLog.log("Deployer '" + AgentLocator.identityToString(state) + "' registered with server '" + AgentLocator.identityToString(server) + "'.");
    }
    serverStateFor(server).deployer = state;
    if (defaultServer != null && server.equals(defaultServer.get())) {
      notifyDeployerSet(state);
    }
  }

  /**
   * Held weakly so that naming a default does not keep the server alive. Once the reference is
   * cleared, get returns null and no server matches it.
   */
  private static volatile Reference defaultServer;

  public void registerDefault(Object server) {
    if (RebelLog.isEnabled()) {
      RebelLog.log("Default server '" + AgentLocator.identityToString(server) + "' registered.");
    }
    // Replaces any earlier default. If a deployer is already registered for this server, listeners
    // are notified now.
    defaultServer = new WeakReference(server);
    ServerDeployer deployer = deployerFor(server);
    if (deployer != null) {
      notifyDeployerSet(deployer);
    }
  }

  public void registerRoot(Object server, String protocol, String host, int port) {
    String url = protocol + "://" + host + ":" + port;
    if (RebelLog.isEnabled()) {
      RebelLog.log("Root '" + url + "' registered with server '" + AgentLocator.identityToString(server) + "'.");
    }
    serverStateFor(server).addUrl(url);
  }

  public void registerContextPath(RebelServletContext context, Object server, String contextPath) {
    if (!contextPath.endsWith("/")) {
      contextPath += "/";
    }
    if (RebelLog.isEnabled()) {
      RebelLog.log("Context path '" + contextPath + "'" + " of '" + AgentLocator.identityToString(context) + "'"
          + " registered with server '" + AgentLocator.identityToString(server) + "'.");
    }
    serverStateFor(server).addContextPath(context, contextPath);
  }

  private static Object getDefaultServer() {
    Reference tmp = defaultServer;
    return tmp == null ? null : tmp.get();
  }

  /**
   * Plain lookup that creates no state. It returns null when the server was never registered or
   * has no deployer yet.
   */
  private static ServerDeployer deployerFor(Object server) {
    ServerState state = (ServerState) serverStates.get(server);
    return state == null ? null : state.deployer;
  }

  public static ServerDeployer getDefaultDeployer() {
    Object defaultServer = getDefaultServer();
    return defaultServer == null ? null : deployerFor(defaultServer);
  }

  /**
   * Returns the URLs from the first server state that has a path for this context, in the map's
   * iteration order, or null if none has. The lock is needed to iterate the synchronized map's
   * values.
   */
  public static List urlsFor(RebelServletContext servletContext) {
    synchronized (serverStates) {
      Iterator it = serverStates.values().iterator();

      while (it.hasNext()) {
        ServerState state = (ServerState) it.next();
        List urls = state.getUrls(servletContext);
        if (urls != null) {
          return urls;
        }
      }
      return null;
    }
  }

  /**
   * Weak keys by servlet context; the latest registration for a context replaces earlier ones.
   */
  private static final Map applicationDeployers = Collections.synchronizedMap(new WeakHashMap()); 

  /**
   * Stores before notifying, so a listener that calls applicationDeployerFor during the event
   * already sees the new deployer.
   */
  public void registerApplication(RebelServletContext context, ApplicationDeployer deployer) {
    applicationDeployers.put(context, deployer);
    notifyApplicationDeployer(context, deployer);
  }

  public static ApplicationDeployer applicationDeployerFor(RebelServletContext servletContext) {
    return (ApplicationDeployer) applicationDeployers.get(servletContext);
  }

  private static final List serverListeners = new BytecodeProcessorList();

  /**
   * Calls each listener in turn; a throwing listener is logged, and the rest still run.
   */
  private static void notifyDeployerSet(ServerDeployer deployer) {
    if (RebelLog.isTraceEnabled()) {
      RebelLog.trace("Server deployer '" + deployer + "' added.");
    }
    Iterator it = serverListeners.iterator();
    while (it.hasNext()) {
      ServerListener listener = (ServerListener)it.next();
      notifyServerListener(listener, deployer);
    }
  }
  
  private static void notifyServerListener(ServerListener listener, ServerDeployer deployer) {
    try {
      listener.onDeployerSet(deployer);
    } catch (Throwable ex) {
      RebelLog.echoPrefix("An error occured in an server listener while handling deployer set event:");
      RebelLog.errorEcho(ex);
    }
  }

  /**
   * A listener added after a deployer was set is not told about that deployer; only later events
   * reach it.
   */
  public static void addServerListener(ServerListener listener) {
    serverListeners.add(listener);
    if (RebelLog.isEnabled()) {
      RebelLog.log("Added server listener " + AgentLocator.identityToString(listener) + ".");
    }
  }

  private static final Map contextListeners = Collections.synchronizedMap(new WeakHashMap());

  /**
   * Same get-or-create pattern as serverStateFor, applied to per-context application listeners.
   */
  private static List contextListenersFor(RebelServletContext context) {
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
   * Called from ServerState with an already joined URL. It uses a plain get, so contexts without
   * listeners get no map entry.
   */
  static void notifyUrlAdded(RebelServletContext context, String url) {
    if (RebelLog.isTraceEnabled()) {
      RebelLog.trace("URL '" + url + "' added for '" + AgentLocator.identityToString(context) + "'.");
    }
    List group = (List)contextListeners.get(context);
    if (group != null) {
      Iterator it = group.iterator();
      while (it.hasNext()) {
        ApplicationListener listener = (ApplicationListener)it.next();
        notifyApplicationUrlAdded(listener, url);
      }
    }
  }
  
  private static void notifyApplicationDeployer(RebelServletContext context, ApplicationDeployer deployer) {
    if (RebelLog.isTraceEnabled()) {
      RebelLog.trace("Application deployer '" + deployer + "' added for '" + AgentLocator.identityToString(context) + "'.");
    }
    List group = (List)contextListeners.get(context);
    if (group != null) {
      Iterator it = group.iterator();
      while (it.hasNext()) {
        ApplicationListener listener = (ApplicationListener)it.next();
        notifyApplicationDeployerSet(listener, deployer);
      }
    }
  }
  
  private static void notifyApplicationUrlAdded(ApplicationListener listener, String url) {
    try {
      listener.onUrlAdded(url);
    } catch (Throwable ex) {
      RebelLog.echoPrefix("An error occured in an application listener while handling URL added event:");
      RebelLog.errorEcho(ex);
    }
  }
  
  private static void notifyApplicationDeployerSet(ApplicationListener listener, ApplicationDeployer deployer) {
    try {
      listener.onDeployerSet(deployer);
    } catch (Throwable ex) {
      RebelLog.echoPrefix("An error occured in an application listener while handling deployer set event:");
      RebelLog.errorEcho(ex);
    }
  }
  
  /**
   * As with server listeners, earlier URLs and deployers are not replayed to a newly added
   * listener.
   */
  public static void addApplicationListener(RebelServletContext context, ApplicationListener listener) {
    contextListenersFor(context).add(listener);
    if (RebelLog.isEnabled()) {
      RebelLog.log("Added application listener " + AgentLocator.identityToString(listener) + 
          " for servlet context " + AgentLocator.identityToString(context));
    }
  }

}
