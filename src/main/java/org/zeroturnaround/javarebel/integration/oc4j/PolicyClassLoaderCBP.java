package org.zeroturnaround.javarebel.integration.oc4j;

import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

/**
 * Registers the OC4J policy class loader and makes its findClass ask for reloadable classes first.
 */
public class PolicyClassLoaderCBP extends FindClassClassBytecodeProcessor {
}
