package org.zeroturnaround.javarebel.integration.geronimo;

import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

/**
 * Registers the Geronimo multi-parent class loader and makes its findClass ask for reloadable classes first.
 */
public class MultiParentClassLoaderCBP extends FindClassClassBytecodeProcessor {
}
