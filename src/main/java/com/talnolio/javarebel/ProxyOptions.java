package com.talnolio.javarebel;

/**
 * How proxies are generated, where ProductInfo has no setting for it.
 */
public class ProxyOptions {
  /** Proxies call __jr_check__(Z) and rename the static initializer without delegation. */
  private static final boolean checkFlagMode = RebelProperties.getBooleanProperty("rebel.proxy.check_flag", false);
  /** Methods of the proxy delegate to the super class when the current version lacks them. */
  private static final boolean superDelegation = RebelProperties.getBooleanProperty("rebel.proxy.super_delegation", false);
  private static final boolean delegationDisabled = RebelProperties.getBooleanProperty("rebel.proxy.no_delegation", false);
  /** Every super class is handled as if a modular loader defined it. */
  private static final boolean modularForced = RebelProperties.getBooleanProperty("rebel.proxy.modular", false);

  public static boolean isCheckFlagMode() {
    return checkFlagMode;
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
