package org.zeroturnaround.javarebel.integration.geronimo;

import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

/**
 * Registers the Geronimo jar file class loader and makes its findClass and findResource(s) ask for reloadable classes and replaced resources first.
 */
public class JarFileClassLoaderCBP extends FindClassClassBytecodeProcessor {
}
