package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

/**
 * Registers the GlassFish EJB and application loaders and makes their findClass and findResource(s) ask for reloadable classes and replaced resources first.
 */
public class EJBClassLoaderCBP extends FindClassClassBytecodeProcessor {
}
