package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

/**
 * Registers the WebLogic generic class loader and makes its findClass ask for reloadable classes first.
 */
public class GenericClassLoaderCBP extends FindClassClassBytecodeProcessor {
}
