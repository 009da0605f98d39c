package com.elrorio.inet.telnet;

public class TelnetTaskTimeoutException extends TelnetException {

    private TelnetTask task;

    /**
     * Construct a Telnet Exception with detail message.
     *
     * @param task The task object
     */
    public TelnetTaskTimeoutException(TelnetTask task) {
        // Uses the end-prompt timeout, e.g. "Exceeded task timeout of 120000ms waiting for
        // prompt.". task must not be null.
        super("Exceeded task timeout of " + task.getEndPromptTimeout() + "ms waiting for prompt.");
        this.task = task;
    }

    public TelnetTask getTask() {
        return task;
    }
}
