package org.zeroturnaround.javarebel.integration.support;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;

/**
 * A class resource source that finds a class file through getLocalResource.
 */
public abstract class BaseClassResourceSource implements ClassResourceSource {

  public Resource getClassResource(String className) {
    return getLocalResource(className.replace('.', '/') + ".class");
  }

}
