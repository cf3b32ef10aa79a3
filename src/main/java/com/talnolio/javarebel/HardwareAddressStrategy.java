/*
 * Declares one way to get an interface's MAC address as text.
 */
package com.talnolio.javarebel;

import java.net.NetworkInterface;

interface HardwareAddressStrategy {

  String getMacAddress(NetworkInterface ni) throws Exception;
}
