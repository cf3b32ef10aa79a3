package org.zeroturnaround.javarebel.integration.sap;

import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

/**
 * Registers the NetWeaver resource and application loaders and makes their findClass and
 * findResource(s) ask for reloadable classes and replaced resources first.
 */
public class SapResourceLoaderCBP extends FindClassClassBytecodeProcessor {
}
