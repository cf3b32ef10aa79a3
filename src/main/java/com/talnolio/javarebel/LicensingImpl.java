/*
 * Reports the enterprise flag by reading DefaultVersion.enterprise afresh on each call.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Licensing;

public class LicensingImpl implements Licensing {

  public boolean isEnterprise() {
    return DefaultVersion.enterprise;
  }
}
