/*
 * Carries a break request for a channel, with the break length in milliseconds. handlerClass names
 * the nested Handler, and accept passes this message and the connection to that handler's handle
 * method.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.net.connection.MessageConnection;

public class SshMsgChannelRequestBreak extends SshMsgChannelRequest<SshMsgChannelRequestBreak.Handler> {

    public final int breakLengthMillis;

    /**
     * breakLengthMillis is stored as given, so zero or negative values are kept; only the base
     * class's fields are set before it.
     */
    public SshMsgChannelRequestBreak(int recipientChannel, boolean wantReply, int breakLengthMillis) {
        super(recipientChannel, wantReply);

        this.breakLengthMillis = breakLengthMillis;
    }

    @Override
    public Class handlerClass() {
        return Handler.class;
    }

    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    /**
     * Overrides the base toString so the break length appears beside the inherited fields.
     */
    @Override
    public String toString() {
        return "SshMsgChannelRequestBreak {" +
                "recipientChannel=" + recipientChannel +
                ", wantReply=" + wantReply +
                ", breakLengthMillis=" + breakLengthMillis +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgChannelRequestBreak message, MessageConnection<Message> connection);

    }

}
