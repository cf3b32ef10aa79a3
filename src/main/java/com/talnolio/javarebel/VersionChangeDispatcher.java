/*
 * Keeps one application's handlers and runs them together through the HandlerWrapper stages.
 * prepareAll takes a priority-sorted snapshot into currentWrappers. stopAll, startAll, finishAll
 * and cleanupAll then move each wrapper in that snapshot on by one stage, in that order, and
 * collectErrors or collectCriticalErrors close them. Every method that walks currentWrappers
 * throws NullPointerException until prepareAll has run.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A single application's collection of handlers.
 */
public class VersionChangeDispatcher {
    private final String appName;

    public VersionChangeDispatcher(String appName) {
        this.appName = appName;
    }

    /**
     * Keyed by the handler object, so adding the same handler again replaces its wrapper with a
     * new one at stage 0.
     */
    private final Map handlers = Collections.synchronizedMap(new LinkedHashMap());
    private Collection currentWrappers;

    public void addHandler(ExtendedPluginLifecycle handler) {
        handlers.put(handler, new HandlerWrapper(handler));
        RebelLog.log("Added version change handler " + handler + " for application '" + appName + "'.");
    }

    public void addPlugin(PluginLifecycle handler) {
        handlers.put(handler, new HandlerWrapper(new PluginHandlerAdapter(handler)));
        RebelLog.log("Added version change plugin " + handler + " for application '" + appName + "'.");
    }

    public void removeHandler(ExtendedPluginLifecycle handler) {
        if (handlers.remove(handler) != null)
            RebelLog.log("Removed version change handler " + handler + " from application '" + appName + "'.");
        else
            RebelLog.log("Could not remove unknown version change handler " + handler + " from application '" + appName + "'.");
    }

    private Collection getSortedWrappers() {
        List l = new ArrayList();
        // ArrayList.addAll copies through the values view's toArray, which the synchronized map
        // guards with its lock; Collections.sort is stable, so equal priorities keep insertion
        // order.
        l.addAll(handlers.values());
        Collections.sort(l);
        if(RebelLog.isTraceEnabled())
            RebelLog.trace("getHandlerWrappers: " + l);
        return l;
    }

    public void prepareAll(PluginContext ctx) {
        // Handlers added or removed later do not affect this snapshot until the next prepareAll.
        currentWrappers = getSortedWrappers();
        for (Iterator iter = currentWrappers.iterator(); iter.hasNext(); ) {
            HandlerWrapper wrapper = (HandlerWrapper)iter.next();
            wrapper.begin(ctx);
        }
    }

    public void stopAll() throws Exception {
        // A throwing wrapper ends the loop, leaving later wrappers at the earlier stage and the
        // failing one at its unchanged stage.
        for (Iterator iter = currentWrappers.iterator(); iter.hasNext(); ) {
            HandlerWrapper wrapper = (HandlerWrapper)iter.next();
            wrapper.doPrepare();
        }
    }

    public void startAll() throws Exception {
        for (Iterator iter = currentWrappers.iterator(); iter.hasNext(); ) {
            HandlerWrapper wrapper = (HandlerWrapper)iter.next();
            wrapper.doStart();
        }
    }

    public void finishAll() throws Exception {
        for (Iterator iter = currentWrappers.iterator(); iter.hasNext(); ) {
            HandlerWrapper wrapper = (HandlerWrapper)iter.next();
            wrapper.doStop();
        }
    }

    public void cleanupAll() throws Exception {
        for (Iterator iter = currentWrappers.iterator(); iter.hasNext(); ) {
            HandlerWrapper wrapper = (HandlerWrapper)iter.next();
            wrapper.doUpdate();
        }
    }

    /**
     * Finishes all handlers in the collection and returns the errors this caused.
     */
    public List collectErrors() {
        List l = new ArrayList();
        for (Iterator iter = currentWrappers.iterator(); iter.hasNext(); ) {
            HandlerWrapper wrapper = (HandlerWrapper)iter.next();
            // Each wrapper must be at stage 0 or 4; the first one at stages 1 to 3 throws
            // IllegalStateException after earlier wrappers have already been finished.
            l.addAll(wrapper.collectErrors());
        }
        return l;
    }

    /**
     * Runs the remaining steps of all handlers in the collection and returns the errors this caused.
     */
    public List collectCriticalErrors() {
        List l = new ArrayList();
        for (Iterator iter = currentWrappers.iterator(); iter.hasNext(); ) {
            HandlerWrapper wrapper = (HandlerWrapper)iter.next();
            // Suits an aborted run: if startAll failed on the third of four wrappers, the first
            // two get onReady and onStop, and the last two only onStop.
            l.addAll(wrapper.collectAllErrors());
        }
        return l;
    }
}
