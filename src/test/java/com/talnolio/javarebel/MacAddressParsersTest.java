package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

/** The ifconfig and ipconfig /all parsers on output in the tools' own formats. */
public class MacAddressParsersTest {

  @Test
  public void ifconfigOutputGivesMacPerInterface() {
    String out = String.join("\n",
        "eth0: flags=4163<UP,BROADCAST,RUNNING,MULTICAST>  mtu 1500",
        "        inet 192.0.2.10  netmask 255.255.255.0  broadcast 192.0.2.255",
        "        inet6 fe80::200:5eff:fe00:5301  prefixlen 64  scopeid 0x20<link>",
        "        ether 00:00:5e:00:53:01  txqueuelen 1000  (Ethernet)",
        "        RX packets 1520  bytes 300215 (293.1 KiB)",
        "        TX errors 0  dropped 0 overruns 0  carrier 0  collisions 0",
        "",
        "lo: flags=73<UP,LOOPBACK,RUNNING>  mtu 65536",
        "        inet 127.0.0.1  netmask 255.0.0.0",
        "        loop  txqueuelen 1000  (Local Loopback)",
        "",
        "wlan0: flags=4099<UP,BROADCAST,MULTICAST>  mtu 1500",
        "        ether 00:00:5e:00:53:02  txqueuelen 1000  (Ethernet)",
        "");
    Map<String, String> expected = new HashMap<>();
    expected.put("eth0", "00:00:5e:00:53:01");
    expected.put("wlan0", "00:00:5e:00:53:02");
    assertEquals(expected, IfConfigParser.parseIfConfig(out));
  }

  @Test
  public void ipconfigOutputGivesFirstMacPerAdapterDescription() throws Exception {
    String out = String.join("\r\n",
        "",
        "Windows IP Configuration",
        "",
        "   Host Name . . . . . . . . . . . . : WORKSTATION",
        "   Primary Dns Suffix  . . . . . . . :",
        "   Node Type . . . . . . . . . . . . : Hybrid",
        "",
        "Ethernet adapter Ethernet:",
        "",
        "   Connection-specific DNS Suffix  . :",
        "   Description . . . . . . . . . . . : Intel(R) Ethernet Connection I219-V",
        "   Physical Address. . . . . . . . . : 00-00-5E-00-53-01",
        "   DHCP Enabled. . . . . . . . . . . : Yes",
        "   IPv4 Address. . . . . . . . . . . : 192.0.2.10(Preferred)",
        "   DHCPv6 Client DUID. . . . . . . . : 00-01-00-01-2A-3B-4C-5D-00-00-5E-00-53-01",
        "",
        "Wireless LAN adapter Wi-Fi:",
        "",
        "   Media State . . . . . . . . . . . : Media disconnected",
        "   Description . . . . . . . . . . . : Intel(R) Wi-Fi 6 AX201 160MHz",
        "   Physical Address. . . . . . . . . : 00-00-5E-00-53-02",
        "");
    Map<String, String> expected = new HashMap<>();
    expected.put("Intel(R) Ethernet Connection I219-V", "00-00-5E-00-53-01");
    expected.put("Intel(R) Wi-Fi 6 AX201 160MHz", "00-00-5E-00-53-02");
    assertEquals(expected, IpConfigParser.parseIpConfig(out, new HashSet<>(Arrays.asList(
        "Intel(R) Ethernet Connection I219-V", "Intel(R) Wi-Fi 6 AX201 160MHz"))));
  }
}
