/*
 * Long-polls the command center in a loop until stop is called. Each poll reconnects the session
 * when needed and asks for the next command after the last seen task id. It then parses the JSON
 * reply into a Command and starts a low-priority CommandThread for it, skipping nop replies.
 * Errors are logged by type and followed by a five-second pause, except errors raised after stop,
 * which end the poll quietly.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.json.simple.JSONObject;
import com.talnolio.bundled.org.json.simple.parser.JSONParser;
import com.talnolio.bundled.org.json.simple.parser.ParseException;

import java.io.StringReader;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class LongPollTask implements Runnable {

    private static final Logger log = LoggerFactory.getInstance().prefix("LiveRebel: ");

    /**
     * Volatile so that a stop call from another thread is seen by the loop; a request already in
     * progress is not interrupted and still completes first.
     */
    private volatile boolean stopped = false;
    /**
     * Null until the first reply and again after each new connection; while it is null the request
     * carries no last parameter.
     */
    private Long lastId;

    public void run() {
        while (!stopped) {
            try {
                poll();
            } catch (Throwable t) {
                log.error(t);
            }
        }
        log.log("Stopped remote polling");
    }

    public void stop() {
        stopped = true;
    }

    private void poll() throws Exception {
        String response = null;
        try {
            // When connect returns true the previous task id is dropped, so the first request
            // after a reconnect omits the last parameter.
            if (CommandCenterSession.connect()) {
                lastId = null;
            }

            String path = "/commandcenter/longpoll?id=" + CommandCenterSession.sessionId;
            // For session id s and a last id of 42, the path becomes
            // /commandcenter/longpoll?id=s&last=42.
            if (lastId != null) {
                path += "&last=" + lastId;
            }
            response = LiveRebelAgent.client.get(path);
            handleResponse(response);
        } catch (Throwable e) {
            // An error after stop is neither logged nor followed by the five-second wait, so the
            // loop can exit promptly.
            if (stopped) {
                return;
            }
            if (e instanceof CategorizedException) {
                CategorizedException setup = (CategorizedException) e;
                log.log("Executing '" + setup.getCategory() + "' failed wtih status code " + setup.getCode() + ": " + setup.getMessage());
            } else if (e instanceof ParseException) {
                log.log("Unable to read console response '" + response + "': " + e.getMessage());
                log.log(e.getMessage());
            } else if (e instanceof ReloadException) {
                log.log("Unable to read console response '" + response + "': " + e.getMessage());
                log.log(e.getMessage());
            } else if (e instanceof UnauthorizedException) {
                log.log(e.getMessage());
            } else if (e instanceof SetupException) {
                log.log(e.getMessage());
            } else {
                log.error(e);
            }

            // Wait 5s after any error before polling again.
            Thread.sleep(5 * 1000L);
        }
    }

    private void handleResponse(String response) throws Exception {
        JSONParser parser = new JSONParser();
        JSONObject jsonCommand = (JSONObject)parser.parse(new StringReader(response));
        Command command = new Command(jsonCommand);
        // lastId is updated before the nop check, so nop replies also move the poll position
        // forward.
        lastId = new Long(command.taskId);

        if ("nop".equals(command.command)) {
            log.trace("NOP command was received.");
            return;
        }
        // Each command runs on its own thread, so polling resumes right away and several commands
        // may run at the same time.
        Thread t = new CommandThread(this, command);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }
}
