/*
 * Base class for user-authentication requests, holding the username and service name that each
 * subclass passes up to its constructor, where both go through assertNotNull; each subclass picks
 * the handler type H.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;

import static com.elrorio.util.Parameters.assertNotNull;

public abstract class SshMsgUserAuthRequest<H extends Message.HandlerBase> extends Message<H> {

    public final String username;

    public final String serviceName;

    public SshMsgUserAuthRequest(String username, String serviceName) {
        assertNotNull(username);
        this.username = username;

        assertNotNull(serviceName);
        this.serviceName = serviceName;
    }

}
