/*
 * Runs one received command on its own thread by handing it to CommandDispatcher.execute.
 */
package com.talnolio.javarebel;

class CommandThread extends Thread {
    private final Command command;
    private final LongPollTask poller;

    CommandThread(LongPollTask poller, Command command) {
        this.poller = poller;
        this.command = command;
    }

    public void run() {
        CommandDispatcher.execute(command);
    }
}
