package com.talnolio.javarebel;

/**
 * Settings of the reloading engine that ProductInfo does not hold.
 */
public class FeatureFlags {
  private static final boolean findLoadedFirst = RebelProperties.getBooleanProperty("rebel.find_loaded_first", false);
  private static final boolean dependencyTracking = RebelProperties.getBooleanProperty("rebel.dependency_tracking", false);
  private static final boolean redefineOnInit = RebelProperties.getBooleanProperty("rebel.redefine_on_init", false);
  private static final boolean classModifiers = RebelProperties.getBooleanProperty("rebel.change_class_modifiers", false);
  private static final boolean classAccessFlags = RebelProperties.getBooleanProperty("rebel.class_access_flags", true);
  private static final boolean modifierChangeBlocked = RebelProperties.getBooleanProperty("rebel.block_modifier_change", false);

  /** The instrumented loader implements LoadedClassFinder. */
  public static boolean isFindLoadedFirst() {
    return findLoadedFirst;
  }

  public static boolean isDependencyTrackingEnabled() {
    return dependencyTracking;
  }

  public static boolean isRedefineOnInit() {
    return redefineOnInit;
  }

  public static boolean isClassModifiersEnabled() {
    return classModifiers;
  }

  public static boolean isClassAccessFlagsEnabled() {
    return classAccessFlags;
  }

  public static boolean isModifierChangeBlocked() {
    return modifierChangeBlocked;
  }

  public static String getAgentBaseName() {
    return ProductInfo.getBaseName();
  }

  public static boolean isAgentUpdateEnabled() {
    return ProductInfo.isUpdateAgent();
  }

  public static boolean isCacheAgentClasses() {
    return ProductInfo.isPublicClassCache();
  }

  public static boolean isHideAgentClassPath() {
    return ProductInfo.isHideAgentClasspath();
  }

  public static boolean isPreloadAgentClasses() {
    return ProductInfo.isPreloadAgentClasses();
  }

  public static boolean isReloadRequested() {
    return ProductInfo.isReloadRequested();
  }
}
