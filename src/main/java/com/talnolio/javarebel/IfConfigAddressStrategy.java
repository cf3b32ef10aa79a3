package com.talnolio.javarebel;

import java.net.NetworkInterface;

/**
 * Unix implementation strategy: looks up the MAC address in 'ifconfig' output.
 */
class IfConfigAddressStrategy implements HardwareAddressStrategy {

  public String getMacAddress(NetworkInterface ni) {
    // Keyed by the short interface name, for example "en1", as it heads an ifconfig section.
    return IfConfigParser.lookupMac(ni.getName());
  }

  public String toString() {
    return "IfConfig";
  }
}
