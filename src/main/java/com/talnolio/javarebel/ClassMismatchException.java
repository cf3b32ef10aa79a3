/*
 * Unchecked exception holding a class name and a resource name, each stored in dotted form, so
 * "a/b/C" becomes "a.b.C".
 */
package com.talnolio.javarebel;

public class ClassMismatchException extends RuntimeException {
  private final String className;
  private final String resourceName;

  public ClassMismatchException(String className, String resourceName) {
  	super();
  	this.className = className.replace('/', '.');
  	this.resourceName = resourceName.replace('/', '.');
  }
  
  public String getResourceName() {
    return resourceName;
  }
}
