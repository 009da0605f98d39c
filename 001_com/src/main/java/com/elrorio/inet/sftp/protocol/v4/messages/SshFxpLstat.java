/*
 * Request message that carries a request id, a path string and a FileAttributeFlags value. The
 * path and the flags are checked with Parameters.assertNotNull before they are stored, and accept
 * calls the Handler overload for this class.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshFxpLstat extends Message<SshFxpLstat.Handler> {

    public final int id;
    /**
     * An empty string passes the non-null check. toString wraps the path in single quotes, so an
     * empty path shows as ''.
     */
    public final String path;
    public final FileAttributeFlags flags;

    public SshFxpLstat(int id, String path, FileAttributeFlags flags) {
        this.id = id;
        Parameters.assertNotNull(path);
        this.path = path;
        Parameters.assertNotNull(flags);
        this.flags = flags;
    }

    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        return "SshFxpLstat {" +
                "id=" + id +
                ", path='" + path + '\'' +
                ", flags=" + flags +
                '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshFxpLstat message, MessageConnection<Message> connection);

    }
}
