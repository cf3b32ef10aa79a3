package org.zeroturnaround.javarebel.integration.tomcat;

import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

/**
 * Registers the web application class loader and makes its findClass and findResource(s) ask for reloadable classes and replaced resources first.
 */
public class WebappClassLoaderClassBytecodeProcessor extends FindClassClassBytecodeProcessor {
}
