/*
 * Reports agent events to the command center. Each fire method turns an application, a log file or
 * a session snapshot into a payload and dispatches it under an event name. When
 * ConfigChecks.forceEnabled is set, dispatching starts one new thread per event. That thread posts
 * the payload as JSON to a path built from the event name, with the current session id added as
 * agentId. Failures are logged by kind inside that thread and never reach the caller.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.json.simple.JSONValue;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class EventDispatcher implements Runnable {

    private static final Logger log = LoggerFactory.getInstance().prefix("LiveRebel: ");

    public static void fireApplicationStart(RebelApplication app) {
        dispatch("onApplicationStart", DeploymentMaps.deploymentToMap(app));
    }

    public static void fireApplicationUpdate(RebelApplication app) {
        dispatch("onApplicationUpdate", DeploymentMaps.deploymentToMap(app));
    }

    public static void fireServerUpdate() {
        dispatch("onServerUpdate", SessionInfo.buildInfo());
    }

    public static void fireLogFileStart(LogFile log) {
        dispatch("onLogFileStart", ConnectionMaps.connectionToMap(log));
    }

    public static void fireLogFileFinish(LogFile log) {
        dispatch("onLogFileFinish", ConnectionMaps.connectionToMap(log));
    }

    private static void dispatch(String eventName, Object payload) {
        dispatchWithParams(eventName, null, payload);
    }

    private static void dispatchWithParams(String eventName, Map<String,Object> params, Object payload) {
        // When forceEnabled is false the event is dropped silently and no thread is created.
        if(!ConfigChecks.forceEnabled) return;

        // Each event gets its own unpooled thread, so callers return at once and separate events
        // have no guaranteed order of delivery.
        new Thread(new EventDispatcher(eventName, params, payload)).start();
    }

    private final Map<String,Object> extraParams = new HashMap<String,Object>();
    private final String eventName;
    private final Object payload;

    public EventDispatcher(String eventName, Map<String,Object> params, Object payload) {
        this.eventName = eventName;
        if(params!=null) extraParams.putAll(params);
        this.payload = payload;
    }

    public void run() {
        try {
            if(log.isEnabled()) {
                log.log("Sending event "+eventName+" "+payload);
            }
            String path = "/comSatStation/" + eventName;
            // The session id is read when the thread runs, not when the event is fired, and it
            // overwrites any agentId passed in params.
            extraParams.put("agentId", CommandCenterSession.sessionId);

            String body = JSONValue.toJSONString(payload);
            LiveRebelAgent.client.postWithBody(path, extraParams, body);
        } catch (Throwable e) {
            // Catching Throwable keeps every error inside this thread. Categorized and setup
            // failures get a one-line message, and anything else gets a full error log.
            if (e instanceof CategorizedException) {
                CategorizedException setup = (CategorizedException) e;
                log.log("Executing '" + setup.getCategory() + "' failed wtih status code " + setup.getCode() + ": " + setup.getMessage());
            } else if (e instanceof SetupException) {
                log.log(e.getMessage());
            } else {
                log.error(e);
            }
        }
    }
}
