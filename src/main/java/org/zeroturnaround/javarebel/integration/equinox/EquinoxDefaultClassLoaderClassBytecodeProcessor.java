package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

/**
 * Registers the Equinox bundle class loader (and the Geronimo one built on it) and makes its findClass ask for reloadable classes first.
 */
public class EquinoxDefaultClassLoaderClassBytecodeProcessor extends FindClassClassBytecodeProcessor {
}
