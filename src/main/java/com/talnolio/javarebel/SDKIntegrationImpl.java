/*
 * Implements the Integration SDK entry points. Per-loader operations go to the RebelContext that
 * ClassRegistry2 returns for a class loader, and most of these methods return null or false when
 * the loader has no context. The class also keeps static registries of bytecode processors,
 * modular and shared class loaders, and destruction listeners, so every instance shares them. The
 * addIntegrationProcessor overloads fill global, per-loader, per-class and per-loader-per-class
 * processor lists. runBytecodeProcessors later applies those lists in that fixed order, then does
 * reloadable and main-class processing.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.java4.RuntimeInstall;

import java.io.IOException;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class SDKIntegrationImpl implements Integration {

	/**
	 * Processors added with managed=true; only processManagedClass applies them,
	 * runBytecodeProcessors never does.
	 */
	private static final List managedCbpList = new BytecodeProcessorList();
	/**
	 * Global processors, run first on every class that passes through runBytecodeProcessors.
	 */
	private static final List cbpList = new BytecodeProcessorList();
	/**
	 * Per-loader processor lists; the WeakHashMap drops a loader's entry once the loader key is no
	 * longer strongly reachable.
	 */
	private static final Map cbpListLocal = Collections.synchronizedMap(new WeakHashMap());
	/**
	 * Per-class lists keyed by slash-separated internal name and shared by all loaders; this code
	 * never removes entries from it.
	 */
	private static final Map cbpListMap = Collections.synchronizedMap(new HashMap());
	/**
	 * Maps a loader to its own map from internal class name to list, created lazily by the
	 * two-argument getBytecodeProcessorList.
	 */
	private static final Map cbpListMapLocal = Collections.synchronizedMap(new WeakHashMap());
	private static final Set modularClassLoaders = Collections.synchronizedSet(WeakUtil.createWeakHashSet());
	private static final Set sharedClassLoaders = Collections.synchronizedSet(WeakUtil.createWeakHashSet());

	/**
	 * Get-or-create happens under the map's lock, so concurrent registrations for the same name
	 * end up in one list.
	 */
	private static List getBytecodeProcessorList(String str) {
		synchronized (cbpListMap) {
			List list = (List) cbpListMap.get(str);
			if (list == null) {
				list = new BytecodeProcessorList();
				cbpListMap.put(str, list);
			}
			return list;
		}
	}

	private static List getBytecodeProcessorList(ClassLoader classLoader) {
		synchronized (cbpListLocal) {
			List list = (List) cbpListLocal.get(classLoader);
			if (list == null) {
				list = new BytecodeProcessorList();
				cbpListLocal.put(classLoader, list);
			}
			return list;
		}
	}

	/**
	 * The outer lock covers only finding or creating the loader's inner map; the name lookup then
	 * locks the inner map alone, without holding the outer lock.
	 */
	private static List getBytecodeProcessorList(ClassLoader classLoader, String str) {
		Map map;
		synchronized (cbpListMapLocal) {
			map = (Map) cbpListMapLocal.get(classLoader);
			if (map == null) {
				map = Collections.synchronizedMap(new HashMap());
				cbpListMapLocal.put(classLoader, map);
			}
		}
		synchronized (map) {
			List list = (List) map.get(str);
			if (list == null) {
				list = new BytecodeProcessorList();
				map.put(str, list);
			}
			return list;
		}
	}

	public void registerClassLoader(ClassLoader classLoader, ClassResourceSource classResourceSource) {
		ClassLoaderRegistry.registerRebelClassLoader(classLoader, classResourceSource);
	}

	public void reinitializeClassLoader(ClassLoader classLoader) {
		RebelContext rebelContext = ClassRegistry2.getRuntime(classLoader);
		if (rebelContext == null) {
			return;
		}
		rebelContext.getClassSource().endInitialization();
	}

	public void unregisterClassLoader(ClassLoader classLoader) {
		RebelContext rebelContext = ClassRegistry2.getRuntime(classLoader);
		if (rebelContext == null) {
			return;
		}
		rebelContext.destroy();
	}

	public void registerModularClassLoader(ClassLoader classLoader) {
		modularClassLoaders.add(classLoader);
	}

	public static boolean isModularClassLoader(ClassLoader classLoader) {
		return modularClassLoaders.contains(classLoader);
	}

	public void registerSharedClassLoader(ClassLoader classLoader) {
		if (RebelLog.isEnabled()) {
			RebelLog.log(new StringBuffer().append("Registered shared class loader ").append(MiscUtil.identityToString(classLoader)).toString());
		}
		sharedClassLoaders.add(classLoader);
	}

	public static boolean isSharedClassLoader(ClassLoader classLoader) {
		return sharedClassLoaders.contains(classLoader);
	}

	@Override
	public URL[] getRebelURLs(ClassLoader classLoader) {
		return getRebelURLs(classLoader, false);
	}

	@Override
	public URL[] getRebelURLs(ClassLoader classLoader, boolean skipPatterned) {
		return toURLs(getRebelSources(classLoader), skipPatterned);
	}

	/**
	 * Returns null both for null input and when no URL survives filtering, never an empty array;
	 * e.g. two sources where one has patterns and skipPatterned is true give a one-element array,
	 * and if both had patterns the result is null.
	 */
	static URL[] toURLs(RebelSource[] rebelSources, boolean skipPatterned) {
		if (rebelSources == null) {
			return null;
		}
		List arrayList = new ArrayList();
		for (int i = 0; i < rebelSources.length; i++) {
			RebelSource rebelSource = rebelSources[i];
			if (!skipPatterned || !rebelSource.hasPatterns()) {
				arrayList.add(StreamUtils.toUrl(rebelSource.getFile()));
			}
		}
		if (RebelLog.isTraceEnabled()) {
			RebelLog.trace(new StringBuffer().append("Rebel source URLs found: ").append(arrayList).toString());
		}
		return arrayList.isEmpty() ? null : (URL[]) arrayList.toArray(new URL[arrayList.size()]);
	}

	public RebelSource[] getRebelSources(ClassLoader classLoader) {
		RebelContext rebelContext = ClassRegistry2.getRuntime(classLoader);
		if (rebelContext == null) {
			return null;
		}
		return rebelContext.getClassSource().getRebelSources();
	}

	/**
	 * A null name, or a loader without a runtime, yields null rather than ClassNotFoundException.
	 */
	public Class findReloadableClass(ClassLoader classLoader, String className) throws ClassNotFoundException {
		if (className == null) {
			return null;
		}
		RebelContext rebelContext = ClassRegistry2.getRuntime(classLoader);
		if (rebelContext == null) {
			return null;
		}
		// The current RebelState level is left before loading and re-entered in finally, so it is
		// restored even when loading throws.
		int level = RebelState.level();
		RebelState.exit(level);
		try {
			return rebelContext.loadReloadableClass(className);
		} finally {
			RebelState.enter(level);
		}
	}

	public Class defineReloadableClass(ClassLoader classLoader, String className, byte[] bytecode, ProtectionDomain protectionDomain) {
		RebelContext rebelContext = ClassRegistry2.getRuntime(classLoader);
		if (rebelContext == null) {
			return null;
		}
		return rebelContext.defineClass(className, bytecode, protectionDomain);
	}

	/**
	 * Only classes the loader's runtime already manages can be redefined; the new bytes go through
	 * defineClass with no protection domain.
	 */
	public boolean redefineReloadableClass(Class clazz, byte[] bytecode) {
		RebelContext rebelContext = ClassRegistry2.getRuntime(clazz.getClassLoader());
		if (rebelContext == null) {
			return false;
		}
		if (!rebelContext.hasClassManager(clazz)) {
			return false;
		}
		rebelContext.defineClass(clazz.getName(), bytecode, null);
		return true;
	}

	/**
	 * Returns false while getTransparentResources has a resource lookup active; otherwise the
	 * result reflects whether the loader's class source has any changes, and the name passed does
	 * not affect it.
	 */
	public boolean isResourceReplaced(ClassLoader classLoader, String str) {
		if (RebelState.isResourceActive()) {
			return false;
		}
		RebelContext rebelContext = ClassRegistry2.getRuntime(classLoader);
		if (rebelContext == null) {
			return false;
		}
		return rebelContext.getClassSource().hasChanges();
	}

	public URL findResource(ClassLoader classLoader, String str) {
		RebelContext rebelContext = ClassRegistry2.getRuntime(classLoader);
		if (rebelContext == null) {
			return null;
		}
		return rebelContext.getClassSource().findResourceUrl(str);
	}

	public Enumeration findResources(ClassLoader classLoader, String str) {
		RebelContext rebelContext = ClassRegistry2.getRuntime(classLoader);
		if (rebelContext == null) {
			return null;
		}
		return rebelContext.getClassSource().findResources(str);
	}

	public Enumeration findRebelResources(ClassLoader classLoader, String str) {
		RebelContext rebelContext = ClassRegistry2.getRuntime(classLoader);
		if (rebelContext == null) {
			return null;
		}
		return rebelContext.getClassSource().findRebelResources(str);
	}

	/**
	 * Brackets the loader's own getResources with enterResource/exitResource so isResourceReplaced
	 * answers false during it; the IOException is rethrown unchecked, and finally closes the
	 * bracket either way.
	 */
	public Enumeration getTransparentResources(ClassLoader classLoader, String str) {
		RebelState.enterResource();
		try {
			return classLoader.getResources(str);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			RebelState.exitResource();
		}
	}

	// Greylisted classes may only be processed by signed plugins; the plugin is taken from the call stack.
	private void checkGreyList(String str) {
		if (!PluginSignatureVerifier.GREY_LIST.contains(str)) {
			return;
		}
		// With fewer than five frames no caller plugin can be picked, so the call is refused.
		Class[] callerClasses = CallerClasses.getCallerClasses();
		if (callerClasses.length < 5) {
			throw new SecurityException();
		}
		// The fixed index ties the check to the number of frames between the registering plugin
		// and this method.
		String name = callerClasses[4].getName();
		RebelLog.traceCrypt(new StringBuffer().append("Plugin '").append(name).append("' accessing greylisted class '").append(str).append("'.").toString());
		if (!PluginChecker.isVerified(name)) {
			throw new SecurityException(new StringBuffer().append("Only signed plugins can change '").append(str).append("'.").toString());
		}
	}

	/**
	 * The greylist check uses the dotted name while the list key uses the slash form, so "a.b.C"
	 * and "a/b/C" register into the same list.
	 */
	public void addIntegrationProcessor(String str, ClassBytecodeProcessor classBytecodeProcessor) {
		checkGreyList(str.replace('/', '.'));
		getBytecodeProcessorList(str.replace('.', '/')).add(classBytecodeProcessor);
	}

	public void addIntegrationProcessor(ClassLoader classLoader, String str, ClassBytecodeProcessor classBytecodeProcessor) {
		checkGreyList(str.replace('/', '.'));
		getBytecodeProcessorList(classLoader, str.replace('.', '/')).add(classBytecodeProcessor);
	}

	/**
	 * Each name is checked just before its own registration, so a SecurityException partway leaves
	 * the earlier names registered.
	 */
	public void addIntegrationProcessor(String[] classNames, ClassBytecodeProcessor classBytecodeProcessor) {
		for (int i = 0; i < classNames.length; i++) {
			checkGreyList(classNames[i].replace('/', '.'));
			getBytecodeProcessorList(classNames[i].replace('.', '/')).add(classBytecodeProcessor);
		}
	}

	public void addIntegrationProcessor(ClassLoader classLoader, String[] classNames, ClassBytecodeProcessor classBytecodeProcessor) {
		for (int i = 0; i < classNames.length; i++) {
			checkGreyList(classNames[i].replace('/', '.'));
			getBytecodeProcessorList(classLoader, classNames[i].replace('.', '/')).add(classBytecodeProcessor);
		}
	}

	public void addIntegrationProcessor(ClassLoader classLoader, ClassBytecodeProcessor classBytecodeProcessor) {
		getBytecodeProcessorList(classLoader).add(classBytecodeProcessor);
	}

	/**
	 * managed selects managedCbpList for processManagedClass; otherwise the processor joins the
	 * global list that runs for every class.
	 */
	public void addIntegrationProcessor(ClassBytecodeProcessor classBytecodeProcessor, boolean managed) {
		if (managed) {
			managedCbpList.add(classBytecodeProcessor);
		} else {
			cbpList.add(classBytecodeProcessor);
		}
	}

	/**
	 * Returns the bytes unchanged if RebelState has instrumentation for this name active.
	 * Otherwise the stages run in this order, each feeding the next: global, per-loader,
	 * per-class, per-loader-per-class, the loader runtime's reloadable processing when reloadable
	 * is true, then the main-class transform.
	 */
	public static byte[] runBytecodeProcessors(ClassLoader classLoader, String str, byte[] bytecode, boolean reloadable) {
		byte[] processors;
		if (RebelState.isInstrumentActive(str)) {
			return bytecode;
		}
		StopWatchFactory stopWatch = StopWatchFactory.start2("runBytecodeProcessors");
		// The level is left during processing; finally restores it and stops the stop watch,
		// guarding against a null one.
		int level = RebelState.level();
		RebelState.exit(level);
		try {
			byte[] globalProcessed = runProcessors(classLoader, str, bytecode, cbpList, false);
			// A plain get, not the creating helpers: a loader or name with no registrations gives
			// null, which runProcessors skips.
			byte[] localProcessed = runProcessors(classLoader, str, globalProcessed, (List) cbpListLocal.get(classLoader), false);
			// Only the class-specific stages pass record=true, so only their changes are written
			// to ConfigLog.
			bytecode = runProcessors(classLoader, str, localProcessed, (List) cbpListMap.get(str), true);
			Map map = (Map) cbpListMapLocal.get(classLoader);
			if (map != null) {
				bytecode = runProcessors(classLoader, str, bytecode, (List) map.get(str), true);
			}
			if (reloadable) {
				RebelContext rebelContext = ClassRegistry2.getRuntime(classLoader);
				if (rebelContext != null) {
					bytecode = rebelContext.processReloadableClass(str.replace('/', '.'), bytecode);
				}
			}
			// processMain turns false once RuntimeInstall.main_called is set and is false for the
			// PELaunch class; until then each class reaching here goes through
			// MainClassVisitorBuilder.
			if (processMain(str)) {
				processors = BytecodeTransformer.transformClass(bytecode, new MainClassVisitorBuilder());
			} else {
				processors = bytecode;
			}
			return processors;
		} finally {
			RebelState.enter(level);
			if (stopWatch != null) {
				stopWatch.stop();
			}
		}
	}

	private static boolean processMain(String str) {
		if (RuntimeInstall.main_called || "com/sun/enterprise/server/PELaunch".equals(str)) {
			return false;
		}
		return true;
	}

	/**
	 * Threads the bytes through each processor in list order; a null list leaves bytecode
	 * untouched.
	 */
	private static byte[] runProcessors(ClassLoader classLoader, String str, byte[] bytecode, List list, boolean record) {
		if (list != null) {
			Iterator it = list.iterator();
			while (it.hasNext()) {
				bytecode = runProcessor(classLoader, str, bytecode, (ClassBytecodeProcessor) it.next(), record);
			}
		}
		return bytecode;
	}

	/**
	 * A throwing processor is logged and its input passed on unchanged, so one failure does not
	 * stop the chain; errors raised while logging are swallowed too.
	 */
	private static byte[] runProcessor(ClassLoader classLoader, String str, byte[] bytecode, ClassBytecodeProcessor classBytecodeProcessor, boolean record) {
		byte[] processed = bytecode;
		byte[] result = bytecode;
		try {
			processed = classBytecodeProcessor.process(classLoader, str, processed);
		} catch (Throwable th) {
			try {
				RebelLog.echoPrefix(new StringBuffer().append("Class '").append(str).append("' could not be processed by '").append(MiscUtil.identityToString(classBytecodeProcessor.getClass())).append("':").toString());
				RebelLog.errorEcho(th);
			} catch (Throwable ignored) {
			}
		}
		// A null return for non-null input is warned about with a stack trace from a fresh
		// exception, and the null is still returned.
		if (processed == null && result != null) {
			RebelLog.log(new StringBuffer().append("WARNING: CBP ").append(MiscUtil.identityToString(classBytecodeProcessor)).append(" returned null").toString());
			RebelLog.error(new Exception());
		}
		// Change is detected by reference: a processor that edits the array in place and returns
		// the same array counts as no change and is neither recorded nor logged.
		if (processed != result) {
			result = processed;
			if (record) {
				ConfigLog.record(new StringBuffer().append("Class:").append(str).toString());
			}
			if (RebelLog.isEnabled()) {
				RebelLog.log(new StringBuffer().append("Class '").append(str).append("' processed by '").append(MiscUtil.identityToString(classBytecodeProcessor.getClass())).append("'.").toString());
			}
		}
		return result;
	}

	/**
	 * Returns at once when no managed processor exists. Unlike runProcessor, it has no null
	 * warning, ConfigLog record or per-processor log line; a throwing processor leaves the
	 * previous bytes in place.
	 */
	public static byte[] processManagedClass(ClassLoader classLoader, String str, byte[] bytecode) {
		if (managedCbpList.size() == 0) {
			return bytecode;
		}
		byte[] processed = bytecode;
		Iterator it = managedCbpList.iterator();
		while (it.hasNext()) {
			ClassBytecodeProcessor classBytecodeProcessor = (ClassBytecodeProcessor) it.next();
			try {
				processed = classBytecodeProcessor.process(classLoader, str, processed);
			} catch (Throwable th) {
				RebelLog.echoPrefix(new StringBuffer().append("Class '").append(str).append("' could not be processed by '").append(MiscUtil.identityToString(classBytecodeProcessor.getClass())).append("':").toString());
				RebelLog.errorEcho(th);
			}
		}
		return processed;
	}

	/**
	 * Registers a TransparentProcessor for this one class through the global per-name path, so the
	 * greylist check applies.
	 */
	public void makeTransparent(String str) {
		addIntegrationProcessor(str, new TransparentProcessor(new FirstWrappingBuilder()));
	}

	/**
	 * Maps a loader to its ordered listener set; the weak keys let an entry go once the loader is
	 * collected.
	 */
	private static final Map destructionListeners = Collections.synchronizedMap(new WeakHashMap());

	private static Collection getDestructionListenersList(ClassLoader classLoader) {
		synchronized (destructionListeners) {
			Collection collection = (Collection) destructionListeners.get(classLoader);
			if (collection == null) {
				collection = Collections.synchronizedSet(new LinkedHashSet());
				destructionListeners.put(classLoader, collection);
			}
			return collection;
		}
	}

	/**
	 * A null loader is ignored. The LinkedHashSet keeps registration order and rejects duplicates,
	 * so only a first registration is logged.
	 */
	public void addClassLoaderDestructionListener(ClassLoader classLoader, ClassLoaderDestructionListener classLoaderDestructionListener) {
		if (classLoader == null) {
			return;
		}
		if (getDestructionListenersList(classLoader).add(classLoaderDestructionListener) && RebelLog.isEnabled()) {
			RebelLog.log(new StringBuffer().append("Registered destruction listener '").append(MiscUtil.identityToString(classLoaderDestructionListener)).append("' for '").append(MiscUtil.identityToString(classLoader)).append("'.").toString());
		}
	}

	/**
	 * Scans every loader's set under the map lock, since one listener may be registered for
	 * several loaders.
	 */
	public void removeClassLoaderDestructionListener(ClassLoaderDestructionListener classLoaderDestructionListener) {
		synchronized (destructionListeners) {
			for (Map.Entry entry : (Set<Map.Entry>) destructionListeners.entrySet()) {
				ClassLoader classLoader = (ClassLoader) entry.getKey();
				if (((Collection) entry.getValue()).remove(classLoaderDestructionListener)) {
					RebelLog.log(new StringBuffer().append("Removed destruction listener '").append(MiscUtil.identityToString(classLoaderDestructionListener)).append("' for '").append(MiscUtil.identityToString(classLoader)).append("'.").toString());
				}
			}
		}
	}

	/**
	 * The set is removed before the listeners run, so each runs at most once per destruction, and
	 * a listener added afterwards starts a fresh set; an exception from one listener is logged and
	 * the rest still run.
	 */
	public static void runDestructionListeners(ClassLoader classLoader) {
		Collection collection = (Collection) destructionListeners.remove(classLoader);
		if (collection == null) {
			return;
		}
		Iterator it = collection.iterator();
		while (it.hasNext()) {
			ClassLoaderDestructionListener classLoaderDestructionListener = (ClassLoaderDestructionListener) it.next();
			try {
				classLoaderDestructionListener.onDestroy(classLoader);
			} catch (Throwable th) {
				RebelLog.echoPrefix(new StringBuffer().append("An error occured in a ").append(ProductInfo.getProductName()).append(" plugin while handling a class loader destroy event:").toString());
				RebelLog.errorEcho(th);
			}
		}
	}

	public boolean isCheckingPluginDependencies(ClassLoader classLoader) {
		return PluginChecker.isChecking(classLoader);
	}
}
