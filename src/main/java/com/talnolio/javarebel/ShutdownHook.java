package com.talnolio.javarebel;

/**
 * Runs the optional shutdown action, then shuts down the connection manager.
 */
final class ShutdownHook extends Thread {
  public void run() {
    // Each step has its own try, so a failing action cannot skip the connection shutdown.
    try {
      if (LiveRebelAgent.shutdownAction != null) {
        LiveRebelAgent.shutdownAction.run();
      }
    } catch (Throwable ex) {
      LiveRebelAgent.logger.error(ex);
    }

    try {
      LiveRebelAgent.lifecycle.shutdown();
    } catch (Throwable ex) {
      LiveRebelAgent.logger.error(ex);
    }
  }
}
