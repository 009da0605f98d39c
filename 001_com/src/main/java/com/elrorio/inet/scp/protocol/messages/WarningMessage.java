package com.elrorio.inet.scp.protocol.messages;

import com.elrorio.util.Parameters;

/**
 * A warning reply (status byte 1): the operation failed for this item and the session goes on.
 */
public class WarningMessage extends Message {

    public final String message;

    public WarningMessage(String message) {
        Parameters.assertNotNull(message);
        this.message = message;
    }

    @Override
    public String toString() {
        return "WarningMessage {message='" + message + '\'' + '}';
    }
}
