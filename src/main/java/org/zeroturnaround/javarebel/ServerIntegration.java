/*
 * Declares registrations of a server with or without a deployer, of its root context, host and
 * port, of context paths, and of applications with their deployer.
 */
package org.zeroturnaround.javarebel;

public interface ServerIntegration {

  public void registerServer(Object server, ServerDeployer deployer);
  public void registerDefault(Object server);
  public void registerRoot(Object server, String context, String host, int port);
  public void registerContextPath(RebelServletContext ctx, Object server, String pathSpec);

  public void registerApplication(RebelServletContext ctx, ApplicationDeployer deployer);

}
