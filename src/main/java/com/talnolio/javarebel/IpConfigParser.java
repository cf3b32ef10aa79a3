package com.talnolio.javarebel;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Parses 'ipconfig /all' command output to lookup MAC addresses.
 */
public class IpConfigParser {
  
	static final Logger logger = LoggerFactory.getInstance();
  
	public static String lookupMac(String adaptorDisplayName) {
		return IpConfigMacs.getMac(adaptorDisplayName);
	}

	/**
	 * Maps a display name to the first dash-separated address in its section. A section gets its
	 * key only from a line whose text after the first colon, trimmed, equals a known display name.
	 */
	public static Map parseIpConfig(String ipconfig, Set adaptorDisplayNames) throws Exception {

		logger.trace("Display names: " + adaptorDisplayNames);

		// sample output:
		//Windows 2000 IP Configuration
		//Ethernet adapter Local Area Connection:
		//        Media State . . . . . . . . . . . : Media disconnected
		//         Description . . . . . . . . . . . : Realtek RTL8139 Family PCI Fast Ethernet NIC
		//          Physical Address. . . . . . . . . : 00-00-5E-00-53-01
		//Token Ring adapter IPv4 v6 virtual adapter:
		//        Media State . . . . . . . . . . . : Media disconnected
		//         Description . . . . . . . . . . . : IPv4 v6 Virtual Adapter for Token Ring Interface
		//          Physical Address. . . . . . . . . : 00-00-00-00-00-00
		//PPP adapter VPN Server:
		//        Connection-specific DNS Suffix  . :
		//       Description . . . . . . . . . . . : WAN (PPP/SLIP) Interface
		//        Physical Address. . . . . . . . . : 00-53-45-00-00-00
		//        DHCP Enabled. . . . . . . . . . . : No
		//        IP Address. . . . . . . . . . . . : 0.0.0.0
		// 

		Map map = new HashMap();
		BufferedReader reader = new BufferedReader(new StringReader(ipconfig));
		// A header starts with an uppercase letter and ends with a colon, for example "Ethernet
		// adapter Local Area Connection:".
		Pattern adaptorPattern = Pattern.compile("([A-Z].*)\\:$");
		// Anchored at the end of the line, for example "00-00-5E-00-53-01".
		Pattern macPattern = Pattern.compile("((\\p{XDigit}\\p{XDigit}-){5}\\p{XDigit}\\p{XDigit})$");

		String adaptor = null;
		String line;
		int macAdopted = 0;
		while ((line = reader.readLine()) != null) {
			Matcher lineMatcher = adaptorPattern.matcher(line);
			if (lineMatcher.matches()) {
				// a section header starts a new adaptor
				adaptor = null;
				macAdopted = 0;
				continue;
			}
			Matcher macMatcher = macPattern.matcher(line);
			// The MAC check runs before the display-name check. An address listed before its
			// Description line is therefore stored under the current key, which is null right
			// after a header. Later addresses in the same section are ignored.
			if (macMatcher.find() && macAdopted == 0) {
				map.put(adaptor, macMatcher.group(0));  // only first MAC for adaptor is relevant!
				macAdopted = 1;
				continue;
			}
			int firstColonIndex = line.indexOf(":");
			if (firstColonIndex != -1) {
				String secondPart = line.substring(firstColonIndex + 1).trim();
				// Exact, case-sensitive match, so a display name that differs from the Description
				// text gets no entry.
				if (adaptorDisplayNames.contains(secondPart)) {
					adaptor = secondPart;
				}
			}
		}
		return map;
	}

	static Set getDisplayNames() throws SocketException {
		Set names = new HashSet();
		// A null enumeration yields an empty set, so nothing can be keyed.
		Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
		if (interfaces != null) {
			while (interfaces.hasMoreElements()) {
				NetworkInterface ni = (NetworkInterface) interfaces.nextElement();
				names.add(ni.getDisplayName());
			}
		}
		return names;
	}
}
