/*
 * Collects the descriptor URLs a loader found, the root URLs derived from them and the tokens they
 * declare. getRootUrls and getConfigTokens return array copies of the lists.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.Resource;

public class LiveRebelConfig {

	public final List urls = new ArrayList();
	public final List rootUrls = new ArrayList();
	public final List configTokens = new ArrayList();
	
	/**
	 * Every URL is added to urls. The root drops the file name, so
	 * "file:/app/classes/liverebel.xml" gives "file:/app/classes/". A URL with the wrong name is
	 * logged but its token is still added, while an ignored WEB-INF/lib URL returns before its
	 * token is added.
	 */
	void addResource(Resource r, DeployMetadata metadata) {
		URL url = r.toURL();
		urls.add(url);
		
		final String urlString = url.toString();
		if (!urlString.endsWith("liverebel.xml")) {
			RebelLog.error(new IllegalStateException("Invalid URL for liverebel.xml: " + urlString));
		} else if (ProductInfo.isIgnoreWebInfLib() && LiveRebelConfigReader.isWebInfLibPath(urlString)) {
			if (RebelLog.isEnabled()) RebelLog.log("Ignoring native root URL: " + urlString);
			return;
		} else {
			String root = urlString.substring(0, urlString.length() - "liverebel.xml".length());
			if (RebelLog.isEnabled()) RebelLog.log("Native root URL found: " + root);
            rootUrls.add(root);
		}
		
		if (metadata != null) configTokens.add(metadata.getToken());
	}
	
	public boolean hasRootUrls(){
		return !rootUrls.isEmpty();
	}
	
	public String[] getRootUrls() {
		return (String[]) rootUrls.toArray(new String[rootUrls.size()]);
	}
	
	public String[] getConfigTokens() {
		return (String[]) configTokens.toArray(new String[configTokens.size()]);
	}
}
