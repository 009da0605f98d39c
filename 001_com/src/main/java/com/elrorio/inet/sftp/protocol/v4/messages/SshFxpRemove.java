/*
 * Request message that carries a request id and a file name. The name is checked with
 * Parameters.assertNotNull before it is stored, and accept calls the Handler overload for this
 * class.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshFxpRemove extends Message<SshFxpRemove.Handler> {

    public final int id;
    /**
     * An empty string is accepted, and toString wraps the name in single quotes.
     */
    public final String filename;

    public SshFxpRemove(int id, String filename) {
        this.id = id;
        Parameters.assertNotNull(filename);
        this.filename = filename;
    }

    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        return "SshFxpRemove {" +
                "id=" + id +
                ", filename='" + filename + '\'' +
                '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshFxpRemove message, MessageConnection<Message> connection);

    }
}
