/*
 * Carries a channel-failure reply for one recipient channel. handlerClass names the nested Handler
 * as the handler type. accept passes this message and the connection to that handler's handle
 * method, and the message holds only the channel number.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.net.connection.MessageConnection;

public class SshMsgChannelFailure extends Message<SshMsgChannelFailure.Handler> {

    public final int recipientChannel;

    public SshMsgChannelFailure(int recipientChannel) {
        this.recipientChannel = recipientChannel;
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
        return "SshMsgChannelFailure {" +
                "recipientChannel=" + recipientChannel +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgChannelFailure message, MessageConnection<Message> connection);

    }

}
