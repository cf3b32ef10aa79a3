package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

/**
 * Registers the Resin dynamic class loader and makes its findClass ask for reloadable classes first.
 */
public class ResinDynamicClassLoaderCBP extends FindClassClassBytecodeProcessor {
}
