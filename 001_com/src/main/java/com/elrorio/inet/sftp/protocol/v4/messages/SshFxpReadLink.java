/*
 * Request message that carries a request id and a path. The constructor checks the path with
 * Parameters.assertNotNull, and accept dispatches to this class's Handler.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshFxpReadLink extends Message<SshFxpReadLink.Handler> {

    public final int id;
    /**
     * Empty strings pass the check, and toString shows the value in single quotes.
     */
    public final String path;

    public SshFxpReadLink(int id, String path) {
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
        return "SshFxpReadLink {" +
                "id=" + id +
                ", path='" + path + '\'' +
                '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshFxpReadLink message, MessageConnection<Message> connection);

    }
}
