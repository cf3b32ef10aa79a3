package com.talnolio.javarebel;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Looks up local IPv4 address.
 */
public class LocalAddressResolver {

  private final static Logger logger =   LoggerFactory.getInstance();

  // poor man's lazy loader
  static Class inet4AddressClass;

  /**
   * Returns the first IPv4 address that has a MAC, taken from interfaces in preference order, or
   * null when there is none. Enumerating interfaces can throw SocketException.
   */
  public static Inet4Address getLocalIpv4Address() throws SocketException {
    List interfaces = listInterfacesByPreference();

    for (Iterator it = interfaces.iterator(); it.hasNext();) {
      NetworkInterface ni = (NetworkInterface) it.next();
      Inet4Address candidate = findIpv4Address(ni);
      if (candidate != null) {
        return candidate;
      }
    }

    return null;
  }

  /**
   * Sort network interfaces by preference.
   *
   * @return network interfaces sorted by preference, never <code>null</code>
   */
  private static List listInterfacesByPreference() throws SocketException {
    List ethernetNis = new ArrayList();
    List restNis = new ArrayList();
    Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
    if (interfaces != null) {
      while (interfaces.hasMoreElements()) {
        NetworkInterface ni = (NetworkInterface) interfaces.nextElement();
        if (isEthernetName(ni.getName())) {
          ethernetNis.add(ni);
        } else {
          restNis.add(ni);
        }
      }
    }

    // Ethernet-named interfaces come first and the rest follow. Each group keeps enumeration
    // order.
    ethernetNis.addAll(restNis);
    return ethernetNis;
  }

  /**
   * Inspects network interface name to determine if it is commonly used
   * ethernet interface.
   */
  private static boolean isEthernetName(final String name) {
    String value = name.toLowerCase();
    // The name is lowercased first, so "eth0", "Eth0" and "en1" count and "lo0" does not. Any name
    // starting with "en" matches.
    return value.startsWith("eth") || value.startsWith("en");
  }

  /**
   * Finds first IPv4 address of network interfaces with corresponding MAC address.
   *
   * @param ni network interface to lookup
   * @return a IPv4 address and <code>null</code> if non of addresses returned
   *          by <code>getInetAddresses</code> are IPv4
   */
  private static Inet4Address findIpv4Address(final NetworkInterface ni) {
    Enumeration inetAddresses = ni.getInetAddresses();
    while (inetAddresses.hasMoreElements()) {
      InetAddress inetAddress = (InetAddress) inetAddresses.nextElement();
      if (inet4AddressClass == null) {
        // Cached in a static field, so the class is looked up once.
        try { inet4AddressClass = Class.forName("java.net.Inet4Address"); }
        catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
      }
      // True for Inet4Address and its subclasses, so IPv6 addresses are skipped.
      if (inet4AddressClass.isAssignableFrom(inetAddress.getClass())) {
        // return only address with MAC assigned
        if (getMacAddress(ni) != null) {
          return (Inet4Address) inetAddress;
        }
      }
    }

    return null;
  }

  /**
   * Lookups MAC address for network interface.
   *
   * @return MAC address of <code>null</code> if MAC address not found or if
   *         argument is <code>null</code>
   */
  public static String getMacAddress(NetworkInterface ni) {
    if (ni == null) {
      return null;
    }
    return MacAddresses.getMacAddress(ni);
  }

  /**
   * Lookups MAC address for network interface.
   *
   * @return MAC address of <code>null</code> if MAC address not found or if
   *         argument is <code>null</code>
   */
  public static String getMacAddress(InetAddress ipAddress) {
    // A null address, or an address that belongs to no interface, gives null.
    final NetworkInterface ni = findNetworkInterface(ipAddress);
    return getMacAddress(ni);
  }

  /**
   * Finds network interface by IP address.
   *
   * @return network interface or <code>null</code> of non are found or
   *         IP address is <code>null</code>
   */
  private static NetworkInterface findNetworkInterface(final InetAddress address) {
    try {
      if (address != null) {
        return NetworkInterface.getByInetAddress(address);
      }
    }
    catch (SocketException e) {
      // A SocketException is logged and treated as no interface found.
      logger.error(e);
    }
    return null;
  }
}
