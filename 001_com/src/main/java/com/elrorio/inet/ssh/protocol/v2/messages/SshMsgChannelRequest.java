/*
 * Base for channel requests, holding the recipient channel and whether a reply is wanted.
 * Subclasses add the request-specific fields and supply the handler type and dispatch.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;

public abstract class SshMsgChannelRequest<H extends Message.HandlerBase> extends Message<H> {

    public final int recipientChannel;
    public final boolean wantReply;

    public SshMsgChannelRequest(int recipientChannel, boolean wantReply) {
        this.recipientChannel = recipientChannel;
        this.wantReply = wantReply;
    }

    @Override
    public String toString() {
        return "SshMsgChannelRequest {"
                + "recipientChannel=" + recipientChannel +
                ", wantReply=" + wantReply +
                '}';
    }
}
