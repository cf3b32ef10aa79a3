package org.zeroturnaround.javarebel;

/**
 * A resource source that also finds the class file of a class name.
 */
public interface ClassResourceSource extends ResourceSource {

  Resource getClassResource(String className);

}
