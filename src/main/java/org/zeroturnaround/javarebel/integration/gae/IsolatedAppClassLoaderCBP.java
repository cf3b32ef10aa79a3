package org.zeroturnaround.javarebel.integration.gae;

import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

/**
 * Registers the App Engine application class loader and makes its findClass ask for reloadable classes first.
 */
public class IsolatedAppClassLoaderCBP extends FindClassClassBytecodeProcessor {
}
