package com.talnolio.javarebel;

/**
 * The Java version the agent runs on.
 */
public class JavaRebelOptions {
  private static final String specVersion = System.getProperty("java.specification.version");

  public static final boolean isJava14 = "1.4".equals(specVersion);
  public static final boolean isJava15 = "1.5".equals(specVersion);
  public static final boolean isJava16 = "1.6".equals(specVersion);

  /** Indent of the lines of a formatted console message. */
  public static final String F = "  ";
}
