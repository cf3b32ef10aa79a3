/*
 * Declares a lookup that returns the RebelSource entries for a web classes directory.
 */
package org.zeroturnaround.javarebel;

import java.io.File;

public interface RebelXmlIntegration {

  public RebelSource[] getRebelClassPathSources(File webClassesDir);

}
