/*
 * Client-side session state, holding everything Session keeps plus the server host key, with a
 * toString that prints all of it.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.IdentificationString;

import java.security.PublicKey;
import java.util.Arrays;

public class ClientSession extends Session {

    /**
     * Starts null, since the constructor doesn't set it, and stays null until some code assigns
     * it.
     */
    public PublicKey hostKey;

    public ClientSession(MessageCodec messageCodec,  IdentificationString clientIdentificationString, IdentificationString serverIdentificationString) {
        super(messageCodec, clientIdentificationString, serverIdentificationString);
    }

    @Override
    public String toString() {
        // sessionId goes through Arrays.toString so its bytes are printed instead of the array's
        // identity.
        return "ClientSession {" +
                "messageCodec=" + this.messageCodec +
                ", packetCodec=" + this.packetCodec +
                ", clientIdentificationString=" + this.clientIdentificationString +
                ", serverIdentificationString=" + this.serverIdentificationString +
                ", clientKexInitMessage=" + this.clientKexInitMessage +
                ", serverKexInitMessage=" + this.serverKexInitMessage +
                ", algorithms=" + this.algorithms +
                ", sessionId=" + Arrays.toString(this.sessionId) +
                ", hostKey=" + this.hostKey +
                '}';
    }

}
