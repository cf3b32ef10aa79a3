package com.talnolio.javarebel;

import java.util.Map;

/**
 * The JDK classes the agent rewrites, each with its ClassBytecodeProcessor (the content is
 * BytecodeProcessorRegistry's). processors is written into the bootstrap jar; classProcessors is
 * redefined at premain.
 */
public class HotSwapRegistry {
  public static final Map processors = BytecodeProcessorRegistry.processors;
  public static final Map classProcessors = BytecodeProcessorRegistry.processors;
}
