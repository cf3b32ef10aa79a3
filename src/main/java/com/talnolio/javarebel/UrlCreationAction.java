/*
 * Privileged action that builds the resource's URL with a BytecodeUrlStreamHandler for that
 * resource; supplying the handler lets the "jrbytecode:" scheme parse without a registered
 * protocol handler, and the null context means the string is parsed as an absolute URL.
 */
package com.talnolio.javarebel;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivilegedExceptionAction;

class UrlCreationAction implements PrivilegedExceptionAction {
  private final BytecodeResource resource;

  UrlCreationAction(BytecodeResource resource) {
    this.resource = resource;
  }

  public Object run() throws MalformedURLException {
    return new URL(null, resource.url, new BytecodeUrlStreamHandler(resource));
  }
}
