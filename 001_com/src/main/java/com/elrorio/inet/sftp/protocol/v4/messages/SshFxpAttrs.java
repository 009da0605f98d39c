/*
 * Message carrying a request id and a required FileAttributes value. accept passes the message and
 * the connection to the handler's handle overload for this type, so each message type reaches its
 * own method.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshFxpAttrs extends Message<SshFxpAttrs.Handler> {

    public final int id;
    public final FileAttributes attributes;

    public SshFxpAttrs(int id, FileAttributes attributes) {
        this.id = id;
        Parameters.assertNotNull(attributes);
        this.attributes = attributes;
    }

    public void accept(Handler visitor, MessageConnection<Message> connection) {
        visitor.handle(this, connection);
    }

    public String toString() {
        return "SshFxpAttrs {" + "id=" + id + ", attributes=" + attributes + '}';
    }

    /**
     * Implemented by a handler so that it receives this message type through accept.
     */
    public interface Handler extends Message.HandlerBase {

        void handle(SshFxpAttrs message, MessageConnection<Message> connection);
    }
}
