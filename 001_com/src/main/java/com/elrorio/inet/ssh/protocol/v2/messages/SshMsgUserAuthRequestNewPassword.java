/*
 * Carries a password-change request: the shared username and service name, plus old and new
 * passwords. accept forwards the message and its connection to the nested Handler.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.net.connection.MessageConnection;

import static com.elrorio.util.Parameters.assertNotNull;

public class SshMsgUserAuthRequestNewPassword extends SshMsgUserAuthRequest<SshMsgUserAuthRequestNewPassword.Handler> {

    public final String oldPassword;

    public final String newPassword;

    public SshMsgUserAuthRequestNewPassword(String username, String serviceName, String oldPassword, String newPassword) {
        // The superclass checks username and serviceName first; then both passwords go through
        // assertNotNull, old before new.
        super(username, serviceName);
        assertNotNull(oldPassword);
        this.oldPassword = oldPassword;

        assertNotNull(newPassword);
        this.newPassword = newPassword;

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
        // Both passwords are masked with a fixed five-star string whatever their length, and
        // username and serviceName are left out of the text entirely.
        return "SshMsgUserAuthRequestNewPassword {" +
                "oldPassword='*****'" +
                ", newPassword='*****'" +
                '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshMsgUserAuthRequestNewPassword msg, MessageConnection<Message> connection);

    }


}
