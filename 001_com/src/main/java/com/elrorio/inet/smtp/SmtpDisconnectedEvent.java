/*
 * Carries the host name of a closed SMTP connection to listeners as an event object. The source
 * and host name are fixed at construction, and toString shows the host name.
 */
package com.elrorio.inet.smtp;

import java.util.EventObject;

/**
 * The client disconnected from the SMTP server.
 */
public class SmtpDisconnectedEvent extends EventObject {

    private final String hostname;

    public SmtpDisconnectedEvent(Object source, String hostname) {
        super(source);
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }

    public String toString() {
        return "SmtpDisconnectedEvent {" + "hostname=" + hostname + "}";
    }
}
