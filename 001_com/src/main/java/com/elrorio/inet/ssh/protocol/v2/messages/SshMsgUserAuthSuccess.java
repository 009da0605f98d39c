/*
 * Carries a user-authentication success message that has no fields. Its only behavior is
 * dispatching to the nested Handler through accept and printing a fixed string.
 * TransportConnection does not handle it, so read() passes it up.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.net.connection.MessageConnection;

public class SshMsgUserAuthSuccess extends Message<SshMsgUserAuthSuccess.Handler> {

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
        return "SshMsgUserAuthSuccess {}";
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshMsgUserAuthSuccess message, MessageConnection<Message> connection);

    }

}
