/*
 * Runs 'ipconfig /all' once, at class initialization, and serves lookups from the parsed
 * display-name-to-MAC map.
 */
package com.talnolio.javarebel;

import java.util.Map;

/**
 * Helper class to build an interface-to-MAC map once.
 */
class IpConfigMacs {

  private IpConfigMacs() {}  // doNotInstantiate

	/**
	 * Null when the command or parsing fails, so every getMac call then returns null.
	 */
	private static final Map macByDisplayName= buildMacMap();

	private static String runIpConfig() {
		try {
			return CommandExecutor.execute("ipconfig /all");
		} catch (Throwable t) {
			IpConfigParser.logger.error(t);
			return null;
		}
	}

	public static Map buildMacMap() {
		String output = runIpConfig();
		if (output == null) {
			return null;
		}
		try {
			// Current display names decide which lines set the adaptor key.
			return IpConfigParser.parseIpConfig(output, IpConfigParser.getDisplayNames());
		} catch (Exception e) {
			IpConfigParser.logger.error(e);
			return null;
		}
	}

	public static String getMac(String name) {
		return macByDisplayName == null ? null : (String) macByDisplayName.get(name);
	}
}
