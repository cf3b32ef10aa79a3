package com.talnolio.javarebel;

import java.util.UUID;

/**
 * Facts about the running JVM.
 */
public class JvmInfo {
  /** Identifies this JVM run; recorded in log headers and as the server a version was deployed on. */
  public static final String jvmId = UUID.randomUUID().toString();

  /** True on JVMs older than Java 5. */
  public static final boolean isLegacyJvm = isBefore15(System.getProperty("java.specification.version"));

  private static boolean isBefore15(String spec) {
    return spec != null && spec.startsWith("1.") && spec.compareTo("1.5") < 0;
  }
}
