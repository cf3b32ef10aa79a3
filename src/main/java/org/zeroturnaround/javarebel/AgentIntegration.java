package org.zeroturnaround.javarebel;

import java.io.File;

/**
 * The agent's own jar and the cached bytes of its public (SDK) classes.
 */
public interface AgentIntegration {

  File getAgentFile();

  boolean arePublicClassBytesCached();

  byte[] getPublicClassBytes(String className);

}
