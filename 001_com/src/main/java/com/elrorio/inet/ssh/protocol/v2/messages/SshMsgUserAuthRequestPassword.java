/*
 * Carries a password user-authentication request: the user name and service name stored by the
 * superclass, plus the password. accept dispatches to the nested Handler. toString prints
 * asterisks in place of the password, so TransportConnection's FINER message log never contains
 * it.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.net.connection.MessageConnection;

import static com.elrorio.util.Parameters.assertNotNull;

public class SshMsgUserAuthRequestPassword extends SshMsgUserAuthRequest<SshMsgUserAuthRequestPassword.Handler> {

    public final String password;

    public SshMsgUserAuthRequestPassword(String username, String serviceName, String password) {
        super(username, serviceName);

        // Only the password is checked here; the superclass constructor has already been given the
        // user name and service name.
        assertNotNull(password);
        this.password = password;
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
        return "SshMsgUserAuthRequestPassword {" +
                "username='" + username + '\'' +
                ", serviceName='" + serviceName + '\'' +
                ", password='*****'" +
                '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshMsgUserAuthRequestPassword message, MessageConnection<Message> connection);

    }

}
