package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.javarebel.integration.confluence.ConfluenceClassResourceSource;

/**
 * The class resource source that FindClassClassBytecodeProcessor registers for a loader: lookups
 * go to the loader's own findResource/findResources, without parent delegation.
 */
public class FindResourceClassResourceSource extends ConfluenceClassResourceSource {

  public FindResourceClassResourceSource(ClassLoader classLoader) {
    super(classLoader);
  }
}
