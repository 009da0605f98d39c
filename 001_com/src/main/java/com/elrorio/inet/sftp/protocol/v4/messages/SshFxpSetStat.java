/*
 * Request message that pairs a path with a FileAttributes value under a request id. The
 * constructor checks both with Parameters.assertNotNull, and accept passes the message to the
 * Handler overload declared for this class.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshFxpSetStat extends Message<SshFxpSetStat.Handler> {

    public final int id;
    public final String path;
    /**
     * This value must be present; FileAttributes.empty(), which SshFxpOpen uses, gives a value for
     * callers with nothing to set. toString uses the attributes' own toString.
     */
    public final FileAttributes attributes;

    public SshFxpSetStat(int id, String path, FileAttributes attributes) {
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
        return "SshFxpSetStat {" +
                "id=" + id +
                ", path='" + path + '\'' +
                ", attributes=" + attributes +
                '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshFxpSetStat message, MessageConnection<Message> connection);

    }
}
