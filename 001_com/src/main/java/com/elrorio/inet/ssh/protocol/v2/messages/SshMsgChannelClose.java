/*
 * Carries a channel-close message for one recipient channel. handlerClass reports the nested
 * Handler as the handler type for this message. accept forwards the message and its connection to
 * that handler's handle method, so the message reaches only code written for this type. Besides
 * the channel number the message holds no state.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.net.connection.MessageConnection;

public class SshMsgChannelClose extends Message<SshMsgChannelClose.Handler> {

    public final int recipientChannel;

    public SshMsgChannelClose(int recipientChannel) {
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
        return "SshMsgChannelClose {"
                + "recipientChannel=" + recipientChannel +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgChannelClose message, MessageConnection<Message> connection);

    }

}
