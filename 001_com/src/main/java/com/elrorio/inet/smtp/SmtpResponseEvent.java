/*
 * Carries one server reply text to listeners as an event object. The source and reply are fixed at
 * construction, and toString shows the reply.
 */
package com.elrorio.inet.smtp;

import java.util.EventObject;

/**
 * A reply was received from the SMTP server.
 */
public class SmtpResponseEvent extends EventObject {

    private final String response;

    public SmtpResponseEvent(Object source, String response) {
        super(source);
        this.response = response;
    }

    public String getResponse() {
        return response;
    }

    public String toString() {
        return "SmtpResponseEvent {" + "response=" + response + "}";
    }
}
