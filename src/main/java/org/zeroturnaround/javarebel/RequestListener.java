/*
 * Declares hooks for a raw request, for before a request, and for its end.
 */
package org.zeroturnaround.javarebel;

public interface RequestListener {

  public boolean rawRequest(Object servletRequest, Object servletResponse);
  public void beforeRequest();
  public void requestFinally();
  
}
