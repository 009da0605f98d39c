package com.elrorio.inet.pop;

import java.util.EventObject;

/**
 * A command line was sent to the POP3 server.
 */
public class PopCommandEvent extends EventObject {

    private final String command;

    public PopCommandEvent(Object source, String command) {
        super(source);
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    public String toString() {
        return "PopCommandEvent {" + "command=" + command + "}";
    }
}
