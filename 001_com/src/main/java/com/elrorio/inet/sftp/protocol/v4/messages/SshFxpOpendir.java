/*
 * Request message that carries a request id and a path. The constructor checks the path with
 * Parameters.assertNotNull, and accept dispatches to the Handler declared for this class.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshFxpOpendir extends Message<SshFxpOpendir.Handler> {

    public final int id;
    /**
     * An empty string is accepted, and toString shows the path in single quotes.
     */
    public final String path;

    public SshFxpOpendir(int id, String path) {
        this.id = id;
        Parameters.assertNotNull(path);
        this.path = path;
    }

    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        return "SshFxpOpendir {" +
                "id=" + id +
                ", path='" + path + '\'' +
                '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshFxpOpendir message, MessageConnection<Message> connection);

    }
}
