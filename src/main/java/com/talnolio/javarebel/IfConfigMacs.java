package com.talnolio.javarebel;

import java.io.IOException;
import java.util.Map;

/**
 * Helper class to build an interface-to-MAC map once.
 */
class  IfConfigMacs {

	private IfConfigMacs() {}

	/**
	 * Built once, when the class loads. If ifconfig fails, the map stays null for the life of the
	 * JVM and every lookup returns null.
	 */
	private static final Map macByName= IfConfigParser.parseIfConfig(runIfConfig());

	private static String runIfConfig() {
		try {
			try {
				// An IOException, such as the command not being found, retries the absolute path.
				// Any other failure is logged.
				return CommandExecutor.execute("ifconfig");
			} catch (IOException e) {
				// fall back to the absolute path
				return CommandExecutor.execute("/sbin/ifconfig");
			}
		} catch (Throwable t) {
			IfConfigParser.logger.error(t);
			return null;
		}
	}

	public static String getMac(String name) {
		return macByName == null ? null : (String) macByName.get(name);
	}
}
