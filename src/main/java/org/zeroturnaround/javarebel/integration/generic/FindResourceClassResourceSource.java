package org.zeroturnaround.javarebel.integration.generic;

import java.net.URL;
import java.util.Arrays;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * The class resource source that FindClassClassBytecodeProcessor registers for a loader: lookups
 * go to the loader's own findResource/findResources, without parent delegation. A file URL gives a
 * FileResource, so classes from the loader's directories are managed.
 */
public class FindResourceClassResourceSource implements ClassResourceSource {

  private final ClassLoader classLoader;

  public FindResourceClassResourceSource(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  public Resource getLocalResource(String path) {
    return ResourceUtil.asResource(ResourceUtil.findResource(classLoader, path));
  }

  public Resource[] getLocalResources(String path) {
    URL[] urls = ResourceUtil.findResources(classLoader, path);
    return urls == null ? null : ResourceUtil.asResources(Arrays.asList(urls));
  }

  public Resource getClassResource(String className) {
    return ResourceUtil.getClassResource(this, className);
  }
}
