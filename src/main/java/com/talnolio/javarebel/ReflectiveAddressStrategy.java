/*
 * Reads the hardware address through a reflectively found NetworkInterface.getHardwareAddress
 * method and formats it as colon-separated hex.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.net.NetworkInterface;

/**
 * Java6 way: NetworkInterface.getHardwareAddress.
 */
class ReflectiveAddressStrategy implements HardwareAddressStrategy {

  public static HardwareAddressStrategy tryCreate() {
    try {
      // Caches the class in the field shared with MacAddresses so later calls skip Class.forName.
      if (MacAddresses.networkInterfaceClass == null) {
        try {
          MacAddresses.networkInterfaceClass = Class.forName("java.net.NetworkInterface");
        } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
      }
      Method getHardwareAddressMethod = MacAddresses.networkInterfaceClass.getDeclaredMethod("getHardwareAddress");
      return new ReflectiveAddressStrategy(getHardwareAddressMethod);
    } catch (NoSuchMethodException e) {
      return null;
    } catch (Throwable t) {
      MacAddresses.logger.error(t);
      return null;
    }
  }

  private final Method getHardwareAddressMethod;

  public ReflectiveAddressStrategy(Method getHardwareAddressMethod) {
    this.getHardwareAddressMethod = getHardwareAddressMethod;
  }

  public String getMacAddress(NetworkInterface ni) throws Exception {
    // Exceptions from invoke propagate to MacAddresses.getMacAddress, which logs them and returns
    // null.
    byte[] mac = (byte[]) getHardwareAddressMethod.invoke(ni);
    return MacAddresses.formatMacAddress(mac);
  }

  public String toString() {
    return "Java6";
  }
}
