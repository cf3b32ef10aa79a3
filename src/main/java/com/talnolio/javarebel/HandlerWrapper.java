/*
 * Drives one handler through a fixed sequence of lifecycle calls and records progress in stage.
 * begin sets the context and stage 0. doPrepare, doStart, doStop and doUpdate each require the
 * previous stage, call one handler method and then advance stage to 1, 2, 3 and 4. collectErrors
 * or collectAllErrors run the closing steps, gather their throwables and reset the wrapper to
 * stage 0 with no context.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A wrapper for a single handler that manages the lifecycle and priority of that handler.
 */
public class HandlerWrapper implements Comparable {
    private final ExtendedPluginLifecycle handler;
    private PluginContext context;
    private int stage;

    public HandlerWrapper(ExtendedPluginLifecycle handler) {
        this.handler = handler;
    }
    
    public int compareTo(Object obj) {
        HandlerWrapper other = (HandlerWrapper)obj;
        // Compares the other priority with this one, so sorting puts higher priority first: for
        // priorities 5 and 1, Integer(1).compareTo(Integer(5)) is -1, placing the 5 first.
        return new Integer(other.handler.getPriority()).compareTo(new Integer(handler.getPriority()));
    }

    public String toString() {
        return "HandlerWrapper[" + handler.toString() + "]";
    }

    public void begin(PluginContext ctx) {
        context = ctx;
        stage = 0;
    }

    private void checkStage(int expected) {
        // For example, doStart right after begin throws "Expected 1, actual stage was 0."; a
        // handler call that throws leaves stage unchanged, so the failed step is not counted as
        // reached.
        if (stage != expected)
            throw new IllegalStateException("Expected " + expected + ", actual stage was " + stage + ".");
    }

    public void doPrepare() throws Exception {
        checkStage(0);;
        handler.onLoad(context);
        stage = 1;
    }

    public void doStart() throws Exception {
        checkStage(1);
        handler.onStart(context);
        stage = 2;
    }

    public void doStop() throws Exception {
        checkStage(2);
        handler.onPreLoad(context);
        stage = 3;
    }

    public void doUpdate() throws Exception {
        checkStage(3);
        handler.onChange(context);
        stage = 4;
    }

    /**
     * Runs the onStop step of a handler that passed all stages and returns its errors.
     */
    public List collectErrors() {
        // Stage 0 covers a wrapper never begun, already finished, or whose doPrepare threw, and
        // onStop is skipped for it; stages 1 to 3 make checkStage(4) throw IllegalStateException.
        if (stage == 0)
            return Collections.EMPTY_LIST;
        checkStage(4);
        List l = new ArrayList();
        runFinish(l);
        return l;
    }

    /**
     * Runs the steps that follow the reached stage, then the onStop step, and returns their errors.
     */
    public List collectAllErrors() {
        if (stage == 0)
            return Collections.EMPTY_LIST;
        List l = new ArrayList();
        runDeferredSteps(l);
        runFinish(l);
        return l;
    }

    private void runDeferredSteps(List l) {
        // Each step runs even if an earlier one threw; the errors are collected.
        switch (stage) {
            case 4:
                try {
                    handler.onRedeploy(context);
                } catch (Throwable t) {
                    RebelLog.error(t);
                    l.add(t);
                }
            case 3:
                try {
                    handler.onPostUnload(context);
                } catch (Throwable t) {
                    RebelLog.error(t);
                    l.add(t);
                }
            case 2:
                try {
                    handler.onReady(context);
                } catch (Throwable t) {
                    RebelLog.error(t);
                    l.add(t);
                }
                break;
            case 1:
            default:
                break;
        }
    }

    private void runFinish(List l) {
        try {
            handler.onStop(context);
        } catch (Throwable t) {
            RebelLog.error(t);
            l.add(t);
        }

        // Clearing context and stage lets begin start the wrapper afresh and makes a repeated
        // collect call return an empty list.
        context = null;
        stage = 0;
    }
}
