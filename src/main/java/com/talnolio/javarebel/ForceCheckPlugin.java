package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Forces the reloader to re-check all monitored resources whenever a change is reported.
 */
public class ForceCheckPlugin implements PluginLifecycle {
    
    public int getPriority() {
        return 0;
    }

    public void onLoad(PluginContext ctx) {
        // Nothing to be done here
    }

    public void onStart(PluginContext ctx) {
        // Nothing to be done here
    }

    public void onReady(PluginContext ctx) {
        // Nothing to be done here
    }

    /**
     * The only callback with an effect: each reported change makes the reloader re-check
     * everything it monitors; the others do nothing.
     */
    public void onChange(PluginContext ctx) {
        ReloaderFactory.getInstance().forceCheck();
    }

    public void onRedeploy(PluginContext ctx) {
        // Nothing to be done here
    }

    public void onStop(PluginContext ctx) {
        // Nothing to be done here
    }

}
