package org.zeroturnaround.javarebel.integration.streambase;

import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

/**
 * Registers the StreamBase jar class loader and makes its findClass ask for reloadable classes first.
 */
public class StreamBaseJarClassLoaderCBP extends FindClassClassBytecodeProcessor {
}
