/*
 * Application deployer that reports no deploy or undeploy support and does nothing when called. It
 * is shared as a single instance.
 */
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.ApplicationDeployer;

public class NoOpApplicationDeployer implements ApplicationDeployer {

	public static final ApplicationDeployer instance = new NoOpApplicationDeployer();
	
	private NoOpApplicationDeployer() {}
	
	public boolean isDeploySupported() {
		return false;
	}

	public boolean isUndeploySupported() {
		return false;
	}

	public void deploy(File dir) throws Exception {}
	
	public void undeploy() throws Exception {}
	
}
