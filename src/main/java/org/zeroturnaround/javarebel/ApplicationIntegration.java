/*
 * Declares one callback that registers an application by its directory.
 */
package org.zeroturnaround.javarebel;

import java.io.File;

public interface ApplicationIntegration {

  public void registerApplication(File applicationDir);

}
