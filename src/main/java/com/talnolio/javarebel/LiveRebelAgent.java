package com.talnolio.javarebel;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.protocol.Protocol;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Agent state is set up when the class loads: the client is created and the shutdown hook
 * registered.
 */
public class LiveRebelAgent {
  static final Logger logger = LoggerFactory.getInstance().prefix("LiveRebel: ");

  static final MultiThreadedHttpConnectionManager lifecycle = new MultiThreadedHttpConnectionManager();

  public static CommandCenterClient client;

  static volatile Runnable shutdownAction;

  static {
    // Defaults to localhost and port 9001 when the properties are absent.
    startAgent(RebelProperties.getPropertyOrDefault("liverebel.host", "localhost"),
      RebelProperties.getIntProperty("liverebel.port", 9001));
  }

  public static void pollCommandCenter() {
    HostConfiguration host = client.getClient();
    String address = FailoverAddress.getFailoverAddress(host.getHost(), host.getPort());
    // With no failover address, the current client is kept.
    if (address == null) {
      return;
    }

    connectTo(address);
  }

  private static void connectTo(String address) {
    String[] parts = address.split(":");
    // Expects "host:port"; input without a colon is ignored, and a non-numeric port throws
    // NumberFormatException.
    if (parts.length < 2) {
      return;
    }

    connect(parts[0], Integer.parseInt(parts[1]));
  }

  private static void connect(String host, int port) {
    final Protocol httpHost = new Protocol("https", new TrustingSocketFactory(), port);

    if (logger.isEnabled()) {
      logger.log("Command Center address: " + httpHost.getScheme() + "://" + host + ":" + port);
    }

    HttpClient config = new HttpClient(lifecycle);
    config.getHostConfiguration().setHost(host, port, httpHost);
    config.getParams().setConnectionManagerTimeout(30000L);
    // Replaces the shared client, so later calls use the new address.
    client = new CommandCenterClient(config);
  }

  private static void startAgent(String livezeroHost, int livezeroPort) {
    connect(livezeroHost, livezeroPort);

    Runtime.getRuntime().addShutdownHook(new ShutdownHook());

    // The command loop starts on its own thread, so the classes whose initialization loaded this
    // one are initialized before the session reads them.
    if (ConfigChecks.isEnabled()) {
      Thread session = new Thread("command-center session") {
        public void run() {
          // Before any update can replace the agent jar under the running JVM.
          AgentManager.preloadAgentClasses();
          CommandCenterSession.start();
        }
      };
      session.setDaemon(true);
      session.start();
    }
  }

  static void setShutdownAction(Runnable action) {
    shutdownAction = action;
  }
}
