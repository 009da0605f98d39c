package com.elrorio.inet.imap;

import java.util.EventObject;

/**
 * A command line was sent to the IMAP server.
 */
public class ImapCommandEvent extends EventObject {

    private final String command;

    public ImapCommandEvent(Object source, String command) {
        super(source);
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    public String toString() {
        return "ImapCommandEvent {" + "command=" + command + "}";
    }
}
