/*
 * Request message that holds a request id and a path string. The constructor checks the path with
 * Parameters.assertNotNull, and accept dispatches to the Handler for this class.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshFxpRealPath extends Message<SshFxpRealPath.Handler> {

    public final int id;
    /**
     * An empty path passes the check, and toString prints the path in single quotes.
     */
    public final String path;

    public SshFxpRealPath(int id, String path) {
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
        return "SshFxpRealPath {" +
                "id=" + id +
                ", path='" + path + '\'' +
                '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshFxpRealPath message, MessageConnection<Message> connection);

    }
}
