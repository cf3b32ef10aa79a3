package org.zeroturnaround.javarebel.integration.sap;

import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

/**
 * Registers the NetWeaver multi-parent class loader and makes its findClass ask for reloadable classes first.
 */
public class SapResourceMultiParentClassLoaderCBP extends FindClassClassBytecodeProcessor {
}
