/*
 * Carries the host name of a new SMTP connection to listeners as an event object. The source and
 * host name are fixed at construction, and toString shows the host name.
 */
package com.elrorio.inet.smtp;

import java.util.EventObject;

/**
 * The client connected to the SMTP server.
 */
public class SmtpConnectedEvent extends EventObject {

    private final String hostname;

    public SmtpConnectedEvent(Object source, String hostname) {
        super(source);
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }

    public String toString() {
        return "SmtpConnectedEvent {" + "hostname=" + hostname + "}";
    }
}
