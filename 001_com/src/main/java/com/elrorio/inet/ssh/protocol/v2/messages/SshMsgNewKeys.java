/*
 * Stands for a new-keys signal that carries no fields at all; handlerClass names the nested
 * Handler, and accept passes this message and its connection straight to that handler's handle
 * method.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.net.connection.MessageConnection;

public class SshMsgNewKeys extends Message<SshMsgNewKeys.Handler> {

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
        return "SshMsgNewKeys {}";
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshMsgNewKeys msg, MessageConnection<Message> connection);

    }

}
