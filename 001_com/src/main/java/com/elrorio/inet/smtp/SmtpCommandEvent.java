package com.elrorio.inet.smtp;

import java.util.EventObject;

/**
 * A command line was sent to the SMTP server.
 */
public class SmtpCommandEvent extends EventObject {

    private final String command;

    public SmtpCommandEvent(Object source, String command) {
        super(source);
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    public String toString() {
        return "SmtpCommandEvent {" + "command=" + command + "}";
    }
}
