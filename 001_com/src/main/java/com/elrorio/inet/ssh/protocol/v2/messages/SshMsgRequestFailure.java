/*
 * Stands for a request-failure reply with no payload fields; accept forwards it with its
 * connection to the nested Handler whose type handlerClass reports, and toString prints only the
 * class name with empty braces.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.net.connection.MessageConnection;

public class SshMsgRequestFailure extends Message<SshMsgRequestFailure.Handler> {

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
        return "SshMsgRequestFailure {}";
    }

    public interface Handler extends Message.HandlerBase {
        void handle(SshMsgRequestFailure msg, MessageConnection<Message> connection);
    }
}
