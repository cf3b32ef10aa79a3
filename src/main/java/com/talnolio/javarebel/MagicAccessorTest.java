package com.talnolio.javarebel;

/**
 * Whether the JVM lets the agent's magic accessor class (RebelSupportClass) load.
 */
public class MagicAccessorTest {
  private static final boolean available = probe();

  private static boolean probe() {
    try {
      Class.forName("com.talnolio.javarebel.RebelSupportClass");
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  public static boolean isMagicAccessorAvailable() {
    return available;
  }
}
