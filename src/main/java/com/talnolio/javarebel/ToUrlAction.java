/*
 * Runs StreamUtils.toUrl for FileUtils.toUrl when that method is given an access control context.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

final class ToUrlAction implements PrivilegedAction {

  private final File file;

  ToUrlAction(File file) {
    this.file = file;
  }

  public Object run() {
    return StreamUtils.toUrl(file);
  }

}
