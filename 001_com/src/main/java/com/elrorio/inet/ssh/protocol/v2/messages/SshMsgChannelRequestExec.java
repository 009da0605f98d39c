/*
 * Carries a request to run one command on a channel. The command string must be non-null.
 * handlerClass names the nested Handler, and accept passes this message and the connection to that
 * handler's handle method.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshMsgChannelRequestExec extends SshMsgChannelRequest<SshMsgChannelRequestExec.Handler> {

    public final String command;

    /**
     * A null command throws, while an empty command is accepted and stored as given.
     */
    public SshMsgChannelRequestExec(int recipientChannel, boolean wantReply, String command) {
        super(recipientChannel, wantReply);

        Parameters.assertNotNull(command);
        this.command = command;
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
     * Quotes the command so leading or trailing spaces remain visible when logged.
     */
    @Override
    public String toString() {
        return "SshMsgChannelRequestExec {" +
                "recipientChannel=" + recipientChannel +
                ", wantReply=" + wantReply +
                ", command='" + command + '\'' +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgChannelRequestExec message, MessageConnection<Message> connection);

    }

}
