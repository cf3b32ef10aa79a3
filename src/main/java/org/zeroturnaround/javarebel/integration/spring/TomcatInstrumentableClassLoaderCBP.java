package org.zeroturnaround.javarebel.integration.spring;

import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

/**
 * Registers Spring's instrumentable Tomcat loader and makes its findClass and findResource(s) ask for reloadable classes and replaced resources first.
 */
public class TomcatInstrumentableClassLoaderCBP extends FindClassClassBytecodeProcessor {
}
