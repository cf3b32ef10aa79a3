/*
 * Links tokens to resource sources and to the class loader contexts that declare them, then gives
 * each context a listener built from its attached sources. Sources and contexts can arrive in
 * either order: attachSource links a new source to a context already registered under its token,
 * and registerClassLoader links a new context to sources already attached. Either path ends in
 * updateLoaderSource, which rebuilds the listener from the context's current set of sources.
 * registerClassLoader also reads the loader's liverebel.xml resources and tries to register an
 * application directory, first from root URLs, then from WEB-INF/classes URLs, then from
 * META-INF/application.xml, stopping at the first success.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ApplicationIntegrationFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Manages per-classloader token-to-source mapping
 * and dynamically registers applications from liverebel.xml.
 */
public class ClassLoaderRegistry2 {

	/**
	 * Token to source provider. The source is stored even when no context holds the token yet, so
	 * a context that registers later finds it in registerTokens.
	 */
	private static final Map sourcesByToken = Collections.synchronizedMap(new HashMap());
	/**
	 * Token to the context that registered it most recently; a later registration with the same
	 * token replaces the earlier context.
	 */
	private static final Map loadersByToken = Collections.synchronizedMap(new HashMap());
	/**
	 * Context to a map of token to source. Weak keys let the entry go once the context is no
	 * longer strongly reachable; the inner maps are read and changed only while holding this outer
	 * map's lock.
	 */
	private static final Map tokensByLoader = Collections.synchronizedMap(new WeakHashMap());
	
	public static void attachSource(String token, RebelSourceProvider source) {
		sourcesByToken.put(token, source);
		RebelContext2 l = (RebelContext2) loadersByToken.get(token);
		if (l != null) {
			attachSourceToLoader(l, token, source);
			if (RebelLog.isEnabled()) RebelLog.log("Class Loader '" + l + "' attached to the source '" + source + "'.");
			updateLoaderSource(l);
		}		
	}
	
	/**
	 * Returns early when no source was attached under the token, leaving any context mapping in
	 * place; otherwise drops both token entries and rebuilds the context's listener from the
	 * sources it still has.
	 */
	public static void detachSource(String token) {
		RebelSourceProvider source = (RebelSourceProvider) sourcesByToken.remove(token);
		if (source == null) return;
		RebelContext2 l = (RebelContext2) loadersByToken.remove(token);
		if (l == null) return;
		detachSourceFromLoader(l, token);
		if (RebelLog.isEnabled()) RebelLog.log("Class Loader '" + l + "' unattached from the source '" + source + "'.");
		updateLoaderSource(l);
	}
	
	/**
	 * readConfig returns null when the loader finds no descriptor or none of them yields a token;
	 * the loader is then left unregistered.
	 */
	public static void registerClassLoader(RebelContext2 loader) {
		LiveRebelConfig config = LiveRebelConfigReader.readConfig(loader.getConfig());
		if (config == null) {
			if (RebelLog.isTraceEnabled()) RebelLog.trace("No liverebel.xml found by Class Loader '" + loader + "'."); 
			return;
		}
		if (config.hasRootUrls()) {
			RebelLog.log("Class loader " + loader + " root URLs: " + config.rootUrls);
			// Each root URL is a descriptor URL with its trailing file name cut off.
			loader.setArguments(config.getRootUrls()); // initializes native root urls		
		} else {
			if (RebelLog.isEnabled()) RebelLog.log("Class loader " + loader + " has no root URLs");
		}
		registerTokens(config.getConfigTokens(), loader);
		
		// Fallback chain: web URLs are tried only if no root URL registered, and application.xml
		// only if no web URL registered either.
		if (!registerRootUrls(loader.getClassLoader(), config)) {
			if (!registerWebUrls(config)) {
				registerApplicationXml(loader);
			}
		}
	}
	
	/**
	 * Applies only to the system application loader or a shared loader; the first URL that
	 * registers wins, and any failure is logged and reported as false.
	 */
	private static boolean registerRootUrls(ClassLoader targetLoader, LiveRebelConfig config) {		
		if (!isApplicationLoader(targetLoader)) {
			return false;
		}
		try {
			for (Iterator i = config.urls.iterator(); i.hasNext();) {
				URL url = (URL) i.next();
				if (registerApplicationUrl(url)) return true;				
			}			
		} catch (Throwable e) {
			RebelLog.error(e);
		} 	
		return false;
	}

	/**
	 * The first two names cover the application loader class of older JDKs and of module-based
	 * JDKs.
	 */
	private static boolean isApplicationLoader(ClassLoader loader) {		
		return "sun.misc.Launcher$AppClassLoader".equals(loader.getClass().getName())
			|| "jdk.internal.loader.ClassLoaders$AppClassLoader".equals(loader.getClass().getName())
			|| SDKIntegrationImpl.isSharedClassLoader(loader);		
	}
	
	/**
	 * A jar URL registers the jar file itself, and a file URL registers the directory that holds
	 * the descriptor. Any failure is logged and returns false, so the caller moves on to the next
	 * URL.
	 */
	private static boolean registerApplicationUrl(URL url) {
		try {
			File dir;
			if (ResourceUtils.isJarURL(url)) {
				URL jar = ResourceUtils.extractJarFileURL(url);
				dir = ResourceUtils.getFile(jar);
			} else {
				File file = ResourceUtils.getFile(url);
				dir = file.getParentFile();			
			}
			ApplicationIntegrationFactory.getInstance().registerApplication(dir);
			return true;
		} catch (Throwable e) {
			RebelLog.error(e);
		}
		return false;
	}
	
	/**
	 * Unlike registerRootUrls, this applies to any loader.
	 */
	private static boolean registerWebUrls(LiveRebelConfig config) {
		try {
			for (Iterator i = config.urls.iterator(); i.hasNext();) {
				URL url = (URL) i.next();
				if (registerWebClassesUrl(url)) return true;				
			}
		} catch (Throwable e) {
			RebelLog.error(e);
		}
		return false;
	}
	
	/**
	 * File example: ".../app/WEB-INF/classes/liverebel.xml" goes up three levels (classes,
	 * WEB-INF, app) and registers "app". A jar URL counts only when the entry path is exactly
	 * WEB-INF/classes/liverebel.xml, so the archive root is the web app.
	 */
	private static boolean registerWebClassesUrl(URL url) {
		try {
			String path = "WEB-INF/classes/liverebel.xml";
			if (ResourceUtils.isJarURL(url)) {
				if (!path.equals(ResourceUtils.extractJarEntryPath(url))) {
					return false;
				}
				URL jar = ResourceUtils.extractJarFileURL(url);
				File dir = ResourceUtils.getFile(jar);
				ApplicationIntegrationFactory.getInstance().registerApplication(dir);
				return true;
			} else if (url.toString().endsWith(path)) {
				File dir = ResourceUtils.getFile(url).getParentFile().getParentFile().getParentFile();
				// For vfszip URLs the computed directory may not exist on disk; returning false
				// lets the next URL be tried.
				if ("vfszip".equals(url.getProtocol()) && !dir.exists()) return false;
				ApplicationIntegrationFactory.getInstance().registerApplication(dir);
				return true;
			}
		} catch (Throwable e) {
			RebelLog.error(e);
		}
		return false;
	}
		
	/**
	 * Last resort, reading the loader's own META-INF/application.xml. A jar registers only when
	 * that entry sits at the archive root. A directory registers two levels up (META-INF, then the
	 * EAR root).
	 */
	private static void registerApplicationXml(RebelContext2 loader) {
		try {
			final String PATH = "META-INF/application.xml";
			Resource applicationXml = loader.getConfig().getLocalResource(PATH); 
			if (applicationXml==null) return;
			URL url = applicationXml.toURL();
			RebelLog.log("Class loader " + loader + " found " + url);
			if (ResourceUtils.isJarURL(url)) {
				if (!PATH.equals(ResourceUtils.extractJarEntryPath(url))) {
					return;
				}
				URL jar = ResourceUtils.extractJarFileURL(url);
				File dir = ResourceUtils.getFile(jar);
				ApplicationIntegrationFactory.getInstance().registerApplication(dir);
			} else {
				File file = ResourceUtils.getFile(url);		
				File dir = file.getParentFile().getParentFile();
				ApplicationIntegrationFactory.getInstance().registerApplication(dir);
			}
		} catch (Throwable e) {
			RebelLog.error(e);
		}
	}
	
	/**
	 * values().removeAll drops every token that maps to this context, and the explicit lock is
	 * needed because synchronizedMap views are not locked on their own. Entries in sourcesByToken
	 * stay, so a later context with the same token gets them again.
	 */
	public static void unregisterClassLoader(RebelContext2 l) {
		synchronized (loadersByToken) {
			loadersByToken.values().removeAll(Collections.singleton(l));
		}
		Map tokens = (Map) tokensByLoader.get(l);
		if (tokens==null) return;
		Collection keys = tokens.keySet();
		tokensByLoader.remove(l);	
		if (RebelLog.isEnabled()) RebelLog.log("Removed Class Loader '" + l + "' with " + describeTokens(keys) + ".");
	}
	
	/**
	 * All tokens are mapped before any source is attached, and the listener is rebuilt once at the
	 * end rather than once for each token.
	 */
	private static void registerTokens(String tokens[], RebelContext2 l) {
		for (int i = 0; i < tokens.length; i++) {
			String token = tokens[i];
			if (RebelLog.isEnabled()) RebelLog.log("Class Loader '" + l + "' found token '" + token + "'.");
			Object replaced = loadersByToken.put(token, l);
			if (replaced!=null && RebelLog.isEnabled()) RebelLog.log("Class Loader '" + replaced + "' replaced with  '" + l + "' (token '" + token + "').");
		}
		if (RebelLog.isEnabled()) RebelLog.log("Added Class Loader '" + l + "' with " + describeTokens(tokens) + ".");	
		
		for (int i = 0; i < tokens.length; i++) {
			String token = tokens[i];
			RebelSourceProvider source = getSourceByToken(token);
			if (source != null) {
				attachSourceToLoader(l, token, source);
				if (RebelLog.isEnabled()) RebelLog.log("Class Loader '" + l + "' attached to the source '" + source + "'.");
			}		
		}
		updateLoaderSource(l);
	}

	/**
	 * Creates the inner map on first use, under the same lock that getResourceSource reads under.
	 */
	private static void attachSourceToLoader(RebelContext2 l, String token, RebelSourceProvider source) {
		synchronized (tokensByLoader) {
			Map tokens = (Map)tokensByLoader.get(l);
			if (tokens == null) {
				tokens = new HashMap();
				tokensByLoader.put(l, tokens);
			}
			tokens.put(token, source);
		}
	}
	
	/**
	 * The inner map is removed once empty, so getResourceSource then returns null for this
	 * context.
	 */
	private static void detachSourceFromLoader(RebelContext2 l, String token) {
		synchronized (tokensByLoader) {
			Map tokens = (Map)tokensByLoader.get(l);
			if (tokens == null) return;
			tokens.remove(token);
			if (tokens.isEmpty()) {
				tokensByLoader.remove(l);
			}
		}
	}
	
	public static RebelSourceProvider getSourceByToken(String token) {
		return (RebelSourceProvider) sourcesByToken.get(token);
	}
	
	/**
	 * Null when the context has no attached sources. The composite is built inside the lock
	 * because values() is a live view of the inner map.
	 */
	private static RebelSourceProvider getResourceSource(RebelContext2 l) {
		RebelSourceProvider result = null;
		
		synchronized (tokensByLoader) {
			Map tokens = (Map)tokensByLoader.get(l);
			if (tokens != null) {
				result = CompositeSource.ofCollection(tokens.values());
			}
		}
		
		if (RebelLog.isEnabled()) RebelLog.log("getResourceSource (" + l + ") result = " + result);

		return result;
	}
	
	/**
	 * Runs after every attach or detach, so the listener matches the current set of sources; it
	 * may be set to null.
	 */
	private static void updateLoaderSource(RebelContext2 l) {
		RebelSourceProvider source = getResourceSource(l);
		l.setListener(source);		
	}

	public static RebelContext2 getLoaderByToken(String token) {
		RebelContext2 l = (RebelContext2) loadersByToken.get(token);
		
		if (RebelLog.isEnabled()) RebelLog.log("getResourceManager (" + token + ") result = " + l);

		return l;
	}	
	
	private static String describeTokens(String tokens[]) {
		return describeTokens(Arrays.asList(tokens));
	}	
	
	/**
	 * Example: ["a","b","c"] gives "tokens 'a' and 'b' and 'c'", while a single token gives "token
	 * 'a'".
	 */
	private static String describeTokens(Collection tokens) {
		if (tokens.size() == 1) {
			return "token '" + tokens.iterator().next() + "'";
		}
		StringBuffer sb = new StringBuffer("tokens ");
		for (Iterator i = tokens.iterator(); i.hasNext();) {
			String token = (String) i.next();
			sb.append("'").append(token).append("'");
			if (i.hasNext()) sb.append(" and ");
		}
		return sb.toString();
	}
}
