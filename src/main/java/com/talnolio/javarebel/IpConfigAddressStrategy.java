/*
 * Finds a MAC by the interface's display name in the parsed 'ipconfig /all' map.
 */
package com.talnolio.javarebel;

import java.net.NetworkInterface;

/**
 * Windows way: ipconfig /all.
 */
class IpConfigAddressStrategy implements HardwareAddressStrategy {

  public String getMacAddress(NetworkInterface ni) {
    return IpConfigParser.lookupMac(ni.getDisplayName());
  }

  public String toString() {
    return "IpConfig";
  }
}
