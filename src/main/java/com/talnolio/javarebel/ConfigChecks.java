package com.talnolio.javarebel;

public class ConfigChecks {

	/**
	 * Fixed once when the class loads. forceEnabled is not read by isEnabled or requireEnabled.
	 */
	private static final boolean enabled = ProductInfo.isLiveRebelAgent();

	public static volatile boolean forceEnabled = false;
	
	public static boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * The remote-managed agent keeps its data (applications, versions) in a lasting work directory.
	 */
	public static boolean useWorkDirectory() {
		return enabled;
	}

	public static void requireEnabled() {
		if (!enabled) {
			throw new IllegalStateException("Live Rebel is not enabled");
		}
	}

}
