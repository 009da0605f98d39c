/*
 * Holds a status reply made of a request id, a numeric code, message text and a language tag, all
 * final. The second constructor takes a StatusCode and stores only its code number, so either
 * constructor leaves the same four fields. accept passes the message and connection on to a
 * Handler.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshFxpStatus extends Message<SshFxpStatus.Handler> {

    public final int id;
    public final int code;
    public final String message;
    public final String languageTag;

    public SshFxpStatus(int id, int code, String message, String languageTag) {
        this.id = id;
        this.code = code;
        Parameters.assertNotNull(message);
        this.message = message;
        Parameters.assertNotNull(languageTag);
        this.languageTag = languageTag;
    }

    public SshFxpStatus(int id, StatusCode statusCode, String message, String languageTag) {
        // Reading statusCode.code happens before the delegated constructor runs, so a null
        // statusCode throws NullPointerException here, ahead of the other null checks.
        this(id, statusCode.code, message, languageTag);
    }

    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        return "SshFxpStatus {"
                + "id=" + id
                + ", code=" + code
                + ", message='" + message + '\''
                + ", languageTag='" + languageTag + '\''
                + '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshFxpStatus status, MessageConnection<Message> connection);

    }
}
