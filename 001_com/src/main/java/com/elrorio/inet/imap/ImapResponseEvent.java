/*
 * Event object handed to ImapListener.responseReceived holding one reply line from the IMAP
 * server. It is immutable after construction, and its toString suits debug output.
 */
package com.elrorio.inet.imap;

import java.util.EventObject;

/**
 * A reply was received from the IMAP server.
 */
public class ImapResponseEvent extends EventObject {

    private final String response;

    public ImapResponseEvent(Object source, String response) {
        super(source);
        this.response = response;
    }

    public String getResponse() {
        return response;
    }

    public String toString() {
        return "ImapResponseEvent {" + "response=" + response + "}";
    }
}
