/*
 * Message subtype with no fields; toString returns a fixed text.
 */
package com.elrorio.inet.scp.protocol.messages;

public class EndDirectoryMessage extends Message {

    @Override
    public String toString() {
        return "EndDirectoryMessage {}";
    }
}
