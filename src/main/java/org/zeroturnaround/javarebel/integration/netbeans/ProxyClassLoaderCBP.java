package org.zeroturnaround.javarebel.integration.netbeans;

import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

/**
 * Registers the NetBeans proxy class loader and makes its findClass ask for reloadable classes first.
 */
public class ProxyClassLoaderCBP extends FindClassClassBytecodeProcessor {
}
