/*
 * Reads liverebel.xml resources, through a loader's resource source or a servlet context, and
 * parses them into deploy metadata.
 */
package com.talnolio.javarebel;

import java.io.InputStream;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

public class LiveRebelConfigReader {
	
	/**
	 * Returns null when no resource is found or none yields a token. A resource that fails to read
	 * is reported and skipped, and an empty one records its URL but adds no token.
	 */
	public static LiveRebelConfig readConfig(ResourceSource manager) {
		Resource resources[] = manager.getLocalResources("liverebel.xml");
		if (resources == null || resources.length == 0) {
			return null;
		}

		LiveRebelConfig config = new LiveRebelConfig();

		for (int i = 0; i < resources.length; i++) {
			Resource r = resources[i];
			
			if (RebelLog.isEnabled()) RebelLog.log("Found liverebel.xml resource '" + r + "' from '" + manager + "'.");
			
			try {
				byte[] data = r.getBytes();
				
				if (data == null) {
					throw new IllegalStateException("Null was returned as bytes.");
				}
				
				if (RebelLog.isEnabled()) RebelLog.log("liverebel.xml contents: " + new String(data, "UTF-8"));
			
				DeployMetadata metadata = null;
				if (data.length > 0) {
					metadata = DeployMetadata.parse(data);
				}
				
				config.addResource(r, metadata);
				
			} catch (Exception e) {
				RebelLog.echoPrefix("Could not read liverebel.xml resource '" + r + "' from '" + manager + "'.");
				RebelLog.errorEcho(e);
			}
		}

		if (config.configTokens.isEmpty()) return null;
		return config;
	}
	
	/**
	 * Reads only the one WEB-INF/classes path; returns null when it is absent or cannot be read or
	 * parsed.
	 */
	public static DeployMetadata readServletConfig(RebelServletContext ctx) {

		DeployMetadata config = null;

		try {
			String path = "/WEB-INF/classes/liverebel.xml";
			InputStream in = ctx.getResourceAsStream(path);
			if (in != null) {
				byte[] data = StreamUtil.readFully(in);
				config = DeployMetadata.parse(data);
			}
		} catch (Exception e) {
			RebelLog.echoPrefix("Could not read liverebel.xml from " + AgentLocator.identityToString(ctx) + ".");
			RebelLog.errorEcho(e);
		}

		return config;
	}

	/**
	 * Checks both separator styles, so file paths with backslashes match too.
	 */
	static boolean isWebInfLibPath(String path) {
		return path.indexOf("/WEB-INF/lib/") != -1 || path.indexOf("\\WEB-INF\\lib\\") != -1;
	}
	
}
