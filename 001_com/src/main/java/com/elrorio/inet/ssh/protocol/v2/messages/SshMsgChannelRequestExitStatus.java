/*
 * Carries a command's exit status for a channel. wantReply is always false for this request.
 * handlerClass names the nested Handler, and accept dispatches this message and its connection to
 * it.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.net.connection.MessageConnection;

public class SshMsgChannelRequestExitStatus extends SshMsgChannelRequest<SshMsgChannelRequestExitStatus.Handler> {

    public final int exitStatus;

    /**
     * No wantReply parameter is taken, so every instance reports wantReply false. Any int,
     * including negative values, is kept as the status.
     */
    public SshMsgChannelRequestExitStatus(int recipientChannel, int exitStatus) {
        super(recipientChannel, false);

        this.exitStatus = exitStatus;
    }

    @Override
    public Class handlerClass() {
        return Handler.class;
    }

    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        return "SshMsgChannelRequestExitStatus {" +
                "recipientChannel=" + recipientChannel +
                ", wantReply=" + wantReply +
                ", exitStatus=" + exitStatus +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgChannelRequestExitStatus message, MessageConnection<Message> connection);

    }
}
