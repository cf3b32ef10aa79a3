package com.talnolio.javarebel;

/**
 * How proxies are generated, where ProductInfo has no setting for it.
 */
public class ProxyOptions {
  /** Methods of the proxy delegate to the super class when the current version lacks them. */
  private static final boolean superDelegation = RebelProperties.getBooleanProperty("rebel.proxy.super_delegation", false);
  private static final boolean delegationDisabled = RebelProperties.getBooleanProperty("rebel.proxy.no_delegation", false);
  /** Every super class is handled as if a modular loader defined it. */
  private static final boolean modularForced = RebelProperties.getBooleanProperty("rebel.proxy.modular", false);

  /**
   * Proxies call __jr_check__(Z), rename the static initializer without delegation and get the
   * marker constructor, whenever classes can be redefined (as BytecodeTransformer.emitConstructorRedirect
   * assumes).
   */
  public static boolean isCheckFlagMode() {
    return ProductInfo.canRedefineClass();
  }

  public static boolean isSuperDelegationEnabled() {
    return superDelegation;
  }

  public static boolean isDelegationDisabled() {
    return delegationDisabled;
  }

  public static boolean isModularForced() {
    return modularForced;
  }
}
