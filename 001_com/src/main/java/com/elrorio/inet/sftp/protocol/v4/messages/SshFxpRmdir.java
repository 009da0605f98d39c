/*
 * Request message that holds a request id and a path. The constructor checks the path with
 * Parameters.assertNotNull, and accept calls the Handler overload for this class.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshFxpRmdir extends Message<SshFxpRmdir.Handler> {

    public final int id;
    /**
     * An empty string passes the check.
     */
    public final String path;

    public SshFxpRmdir(int id, String path) {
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
        return "SshFxpRmdir {" +
                "id=" + id +
                ", path='" + path + '\'' +
                '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshFxpRmdir message, MessageConnection<Message> connection);

    }
}
