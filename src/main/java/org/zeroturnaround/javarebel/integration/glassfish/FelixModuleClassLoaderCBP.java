package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

/**
 * Registers the Felix module class loader and makes its findClass ask for reloadable classes first.
 */
public class FelixModuleClassLoaderCBP extends FindClassClassBytecodeProcessor {
}
