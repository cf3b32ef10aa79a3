package com.talnolio.javarebel;

/**
 * Which JDK-class rewrites BytecodeProcessorRegistry registers.
 */
public class RebelFeatures {
  public static boolean isFieldReflectorEnabled() {
    return ProductInfo.isSerialization();
  }

  public static boolean isStackTraceProcessingEnabled() {
    return ProductInfo.isTransformStackTrace();
  }

  public static boolean isResourceBundleReloadingEnabled() {
    return ProductInfo.isReloadBundles();
  }

  public static boolean isAccessibleObjectProcessingDisabled() {
    return false;
  }

  public static boolean isJnlpProcessingDisabled() {
    return false;
  }
}
