package org.zeroturnaround.javarebel;

/**
 * Passes a servlet container's requests to request listeners, global ones first.
 */
public interface RequestIntegration {

  /**
   * True when a listener handled the request fully.
   */
  boolean fireRawRequest(RebelServletContext context, Object request, Object response);

  void fireBeforeRequest(RebelServletContext context);

  void fireRequestFinally(RebelServletContext context);

  void addRequestListener(RebelServletContext context, RequestListener listener);

  void removeRequestListener(RebelServletContext context, RequestListener listener);

  void addRequestListener(RequestListener listener);

  void removeRequestListener(RequestListener listener);

}
