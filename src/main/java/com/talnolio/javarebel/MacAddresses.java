/*
 * Picks one MAC lookup strategy when the class initializes and routes every lookup through it,
 * turning any failure into a logged null. Also formats raw address bytes for the reflective
 * strategy.
 */
package com.talnolio.javarebel;

import java.net.NetworkInterface;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Provides MAC address lookup.
 *
 */
class MacAddresses {

  static final Logger logger = LoggerFactory.getInstance();

  private static final HardwareAddressStrategy addressStrategy = chooseAddressStrategy();

  public static String getMacAddress(NetworkInterface ni) {
    try {
      return addressStrategy.getMacAddress(ni);
    } catch (Throwable t) {
      logger.error(t);
      return null;
    }
  }

  private static HardwareAddressStrategy chooseAddressStrategy() {
    HardwareAddressStrategy strategy = null;

    // Tried only when isMacJava6 holds; a null from tryCreate falls through to the command-based
    // strategies chosen by os.name.
    if (ProductInfo.isMacJava6()) {
      strategy = ReflectiveAddressStrategy.tryCreate();
    }
    if (strategy == null) {
      if (System.getProperty("os.name").startsWith("Windows")) {
        strategy = new IpConfigAddressStrategy();
      } else {
        strategy = new IfConfigAddressStrategy();
      }
    }

    logger.log("Using hardware address implementation: " + strategy);
    return strategy;
  }

  /**
   * Formats the address bytes as colon-separated hex pairs, or returns <code>null</code>
   * for a missing or empty address.
   */
  static String formatMacAddress(byte[] addr) {
    if (addr != null && addr.length != 0) {
      StringBuffer buf = new StringBuffer();

      for (int i = 0; i < addr.length; ++i) {
        // Masking turns a negative byte into 0-255, so -1 becomes 255 and prints as "ff"; values
        // below 16 get a leading zero, so bytes {10, -1} format as "0a:ff".
        int tmp = addr[i] & 0xFF;
        if (tmp < 16) {
          buf.append("0"); // single digits need leading zero
        }
        buf.append(Integer.toHexString(tmp));
        if (i < addr.length - 1) {
          buf.append(":");
        }
      }

      return buf.toString();

    } else {
      return null;
    }
  }

  // poor man's lazy load
  static Class networkInterfaceClass;
}
