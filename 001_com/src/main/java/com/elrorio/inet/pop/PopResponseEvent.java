/*
 * Immutable event holding one reply line from the POP3 server; the source is whatever object the
 * publisher passes in.
 */
package com.elrorio.inet.pop;

import java.util.EventObject;

/**
 * A reply was received from the POP3 server.
 */
public class PopResponseEvent extends EventObject {

    private final String response;

    public PopResponseEvent(Object source, String response) {
        super(source);
        this.response = response;
    }

    public String getResponse() {
        return response;
    }

    public String toString() {
        // A null response is not rejected and prints as "null" here.
        return "PopResponseEvent {" + "response=" + response + "}";
    }
}
