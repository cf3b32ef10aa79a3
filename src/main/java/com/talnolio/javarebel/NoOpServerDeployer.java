/*
 * Server deployer that reports no deploy support and ignores deploy calls. It is shared as a
 * single instance.
 */
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.ServerDeployer;

public class NoOpServerDeployer implements ServerDeployer {

	public static final ServerDeployer instance = new NoOpServerDeployer();
	
	private NoOpServerDeployer() {}
	
	public boolean isDeploySupported() {
		return false;
	}

	public void deploy(String title, File dir) throws Exception {}
	
}
