/*
 * Carries the answers to an information request as a list of strings, checked only for null.
 * accept passes it with the connection to the nested Handler that handlerClass names.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.net.connection.MessageConnection;

import java.util.List;

import static com.elrorio.util.Parameters.assertNotNull;

public class SshMsgUserAuthInfoResponse extends Message<SshMsgUserAuthInfoResponse.Handler> {

    public final List<String> responses;

    public SshMsgUserAuthInfoResponse(List<String> responses) {
        assertNotNull(responses);
        this.responses = responses;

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
        // Prints only the number of answers, so three answers show as responses=[3 hidden] and the
        // answer text never appears in the string.
        return "SshMsgUserAuthInfoResponse {" +
                "responses=[" + responses.size() + " hidden]" +
                '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshMsgUserAuthInfoResponse msg, MessageConnection connection);

    }

}
