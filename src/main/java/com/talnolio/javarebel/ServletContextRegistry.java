/*
 * Links servlet contexts to servlet resource sources by token; either side may arrive first.
 * registerContext reads the context's WEB-INF/classes descriptor and, if it has a token, maps the
 * context and registers it with ApplicationRegistry. unregisterContext reverses this and also
 * detaches the class loader source for that token. The context-keyed maps are weak, so their
 * entries can go once a context is no longer strongly reachable.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.RebelServletContext;

public class ServletContextRegistry {
	
	/**
	 * The identity string is captured at registration, so log messages name a context without
	 * calling into it.
	 */
	private static final Map contextNames = Collections.synchronizedMap(new WeakHashMap());
	/**
	 * Reverse of contextsByToken; unregisterContext uses it to find a context's token.
	 */
	private static final Map contextTokens = Collections.synchronizedMap(new WeakHashMap());
	
	/**
	 * Stored whether or not a context with this token exists yet, so addContext can attach it
	 * later.
	 */
	private static final Map sourcesByToken = Collections.synchronizedMap(new HashMap());
	private static final Map contextsByToken = Collections.synchronizedMap(new HashMap());
	/**
	 * The source each context is linked to; isAttached and getSource read from here.
	 */
	private static final Map contextSources = Collections.synchronizedMap(new WeakHashMap());
	
	public static void attachSource(String token, ServletResourceSource source) {
		sourcesByToken.put(token, source);
		RebelServletContext ctx = (RebelServletContext) contextsByToken.get(token);
		if (ctx!=null) {
			contextSources.put(ctx, source);
			if (RebelLog.isEnabled()) RebelLog.log("Servlet context '" + getContextName(ctx) + "' attached to the source '" + source + "'.");
		}
	}
	
	/**
	 * The name is stored first because every later log line looks it up. A descriptor without a
	 * token leaves the context unmapped and unregistered.
	 */
	public static void registerContext(RebelServletContext context) {
		storeContextName(context);
		
		logRegistration(context);
				
		DeployMetadata config = LiveRebelConfigReader.readServletConfig(context);
		if (config==null) {
			if (RebelLog.isTraceEnabled()) RebelLog.trace("No 'liverebel.xml' found by Servlet Context '" + getContextName(context) + "'");
			return;
		}
		if (RebelLog.isEnabled()) RebelLog.log("Found the following 'liverebel.xml' by Servlet Context '" + getContextName(context) + "': " + config);
		String token = config.getToken();
		if (token!=null) {
			addContext(token, context);
			
			// Failures in registerWar are logged and swallowed, so the token mapping made just
			// above stays in place.
			try {
				ApplicationRegistry.registerWar(config, context);
			} catch (Throwable e) {
				RebelLog.log("Could not register Servlet Context");
				RebelLog.error(e);
			}
		}
	}

	/**
	 * Only for trace output. getRealPath runs between enterResource and exitResource, and any
	 * exception leaves the path or fallback as null.
	 */
	private static void logRegistration(RebelServletContext context) {
		if (RebelLog.isTraceEnabled()) {
			String path = null;
			try {
				RebelState.enterResource();
				path = context.getRealPath("/");
			} catch (Throwable e) {
			} finally {
				RebelState.exitResource();
			}
			
			String fallback = null;
			try {
				fallback = context.toString();
			} catch (Throwable e) {
			}
			
			RebelLog.trace("Registering Servlet Context '" + getContextName(context) + "' [" + path + "] (" + fallback + ")");
		}
	}
	
	/**
	 * A context that never got a token returns here, and its stored name is kept.
	 */
	public static void unregisterContext(RebelServletContext context) {
		if (RebelLog.isTraceEnabled()) RebelLog.trace("Unregistering Servlet Context '" + getContextName(context) + "'");
		String token = getContextToken(context);
		if (token==null) return;
		
		removeContext(token, context);
		
		removeContextName(context);
		
		try {
			ApplicationRegistry.unregister(token);
		} catch (Throwable e) {
			RebelLog.log("Could not unregister Servlet Context");
			RebelLog.error(e);
		}		
	}
		
	public static ServletResourceSource getSource(RebelServletContext ctx) {
		return (ServletResourceSource) contextSources.get(ctx);
	}
	
	public static RebelServletContext getContextByToken(String token) {
		return (RebelServletContext) contextsByToken.get(token);
	}
	
	public static boolean isAttached(RebelServletContext ctx) {
		return contextSources.containsKey(ctx);
	}
	
	/**
	 * With a duplicate token the newer context replaces the older one in contextsByToken and a
	 * warning is printed. The older context keeps its own token and source entries.
	 */
	private static void addContext(String token, RebelServletContext context) {
		
		storeContextToken(context, token);
				
		RebelServletContext replaced = (RebelServletContext) contextsByToken.put(token, context);
		if (replaced!=null) {
			RebelLog.echoPrefix("Warning! Servlet Contexts '" + getContextName(context) + "' and '" + getContextName(replaced) + "' are using the same token '" + token + "'.");
		}
		
		if (RebelLog.isEnabled()) RebelLog.log("Added Servlet context '" + getContextName(context) + "' with token '" + token + "'.");
				
		ServletResourceSource source = (ServletResourceSource) sourcesByToken.get(token);
		if (source!=null) {
			contextSources.put(context, source);
			if (RebelLog.isEnabled()) RebelLog.log("Servlet context '" + getContextName(context) + "' attached to the source '" + source + "'.");
		}
	}
	
	/**
	 * If another context now owns the token, only this context's source link is dropped, and the
	 * token mapping and class loader source remain for the owner. Otherwise the token is fully
	 * removed and its class loader source is detached.
	 */
	private static void removeContext(String token, RebelServletContext context) {
		
		removeContextToken(context);
		
		RebelServletContext mapped = (RebelServletContext) contextsByToken.get(token);
		if (mapped!=null && mapped!=context) {
			contextSources.remove(context);
			return;
		}
		
		if (contextsByToken.remove(token)==null) {
			RebelLog.echoPrefix("Warning! Servlet Context '" + getContextName(context) + "' not found.");
			return;
		}
		
		if (RebelLog.isEnabled()) RebelLog.log("Removed Servlet context '" + getContextName(context) + "' with token '" + token + "'.");
		
		contextSources.remove(context);
		ClassLoaderRegistry2.detachSource(token);
	}
	
	private static void storeContextToken(RebelServletContext context, String token) {
		contextTokens.put(context, token);
	}
	
	private static String getContextToken(RebelServletContext context) {
		return (String) contextTokens.get(context);
	}
	
	private static void removeContextToken(RebelServletContext context) {
		contextTokens.remove(context);
	}
	
	private static void storeContextName(RebelServletContext context) {
		contextNames.put(context, AgentLocator.identityToString(context));
	}
	
	private static void removeContextName(RebelServletContext context) {
		contextNames.remove(context);
	}
	
	private static String getContextName(RebelServletContext context) {
		return (String) contextNames.get(context);
	}
}
