package com.elrorio.inet.scp.protocol.messages;

import com.elrorio.util.Parameters;

/**
 * A fatal error reply (status byte 2): the peer ends the session.
 */
public class FatalErrorMessage extends Message {

    public final String message;

    public FatalErrorMessage(String message) {
        Parameters.assertNotNull(message);
        this.message = message;
    }

    @Override
    public String toString() {
        return "FatalErrorMessage {message='" + message + '\'' + '}';
    }
}
