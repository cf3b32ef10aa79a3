package org.zeroturnaround.javarebel.integration.gigaspaces;

import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

/**
 * Registers the Rio service class loader and makes its findClass ask for reloadable classes first.
 */
public class ServiceClassLoaderCBP extends FindClassClassBytecodeProcessor {
}
