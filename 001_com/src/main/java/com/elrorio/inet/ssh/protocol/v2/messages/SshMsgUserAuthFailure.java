/*
 * Carries an authentication-failure reply: the method names that may still be tried and a
 * partial-success flag. accept passes it with the connection to the nested Handler named by
 * handlerClass.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.net.connection.MessageConnection;

import java.util.List;

import static com.elrorio.util.Parameters.assertNotNull;

public class SshMsgUserAuthFailure extends Message<SshMsgUserAuthFailure.Handler> {

    /**
     * Kept as the caller's own list object in the caller's order; it may be empty, since only null
     * is checked.
     */
    public final List<String> authenticationsThatCanContinue;

    /**
     * Stored as given with no check, because a boolean cannot be null.
     */
    public final boolean partialSuccess;

    public SshMsgUserAuthFailure(List<String> authenticationsThatCanContinue, boolean partialSuccess) {
        assertNotNull(authenticationsThatCanContinue);
        this.authenticationsThatCanContinue = authenticationsThatCanContinue;

        this.partialSuccess = partialSuccess;
    }

    @Override
    public Class handlerClass() {
        return Handler.class;
    }

    @Override
    public void accept(Handler handler, MessageConnection connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        return "SshMsgUserAuthFailure {" +
                "authenticationsThatCanContinue=" + authenticationsThatCanContinue +
                ", partialSuccess=" + partialSuccess +
                '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshMsgUserAuthFailure msg, MessageConnection connection);

    }

}
