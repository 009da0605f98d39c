/*
 * Carries a user-authentication request that holds nothing beyond the user name and service name
 * kept by SshMsgUserAuthRequest. handlerClass and accept give double dispatch to the nested
 * Handler. TransportConnection does not implement this Handler, so its read() returns such a
 * message to the caller.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.net.connection.MessageConnection;

public class SshMsgUserAuthRequestNone extends SshMsgUserAuthRequest<SshMsgUserAuthRequestNone.Handler> {

    public SshMsgUserAuthRequestNone(String username, String serviceName) {
        super(username, serviceName);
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
        return "SshMsgUserAuthRequestNone {" +
                "username='" + username + '\'' +
                ", serviceName='" + serviceName + '\'' +
                '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshMsgUserAuthRequestNone message, MessageConnection<Message> connection);

    }

}
