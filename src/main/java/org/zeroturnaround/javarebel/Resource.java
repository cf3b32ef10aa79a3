package org.zeroturnaround.javarebel;

import java.net.URL;

/**
 * A class or resource file found by a resource source.
 */
public interface Resource {

  byte[] getBytes();

  long lastModified();

  URL toURL();

}
