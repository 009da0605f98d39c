/*
 * Request message that carries a request id, a path and a FileAttributes value. The constructor
 * checks both objects with Parameters.assertNotNull, and accept calls the Handler overload
 * declared for this class.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshFxpMkdir extends Message<SshFxpMkdir.Handler> {

    public final int id;
    public final String path;
    /**
     * This value must be present, as there is no null default here. Callers with nothing to set
     * can pass FileAttributes.empty(), as the SshFxpOpen factories do.
     */
    public final FileAttributes attributes;


    public SshFxpMkdir(int id, String path, FileAttributes attributes) {
        this.id = id;
        Parameters.assertNotNull(path);
        this.path = path;
        Parameters.assertNotNull(attributes);
        this.attributes = attributes;
    }

    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        return "SshFxpMkdir {" +
                "id=" + id +
                ", path='" + path + '\'' +
                ", attributes=" + attributes +
                '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshFxpMkdir message, MessageConnection<Message> connection);

    }
}
