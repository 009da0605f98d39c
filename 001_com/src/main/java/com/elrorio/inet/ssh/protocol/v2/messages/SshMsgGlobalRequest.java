package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;

/**
 * Common field for global requests; each subclass adds the request's own fields and handler.
 */
public abstract class SshMsgGlobalRequest<H extends Message.HandlerBase> extends Message<H> {

    public final boolean wantReply;

    public SshMsgGlobalRequest(boolean wantReply) {
        this.wantReply = wantReply;
    }

    @Override
    public String toString() {
        return "SshMsgGlobalRequest {wantReply=" + wantReply + '}';
    }
}
