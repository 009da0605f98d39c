/*
 * Carries a stat request made of a request id, a path and the attribute flags to ask about, all
 * fixed at construction. accept hands the message and its connection to a Handler's handle method,
 * so the handler gets the concrete type without casts.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshFxpStat extends Message<SshFxpStat.Handler> {

    public final int id;
    public final String path;
    public final FileAttributeFlags flags;

    public SshFxpStat(int id, String path, FileAttributeFlags flags) {
        this.id = id;
        Parameters.assertNotNull(path);
        this.path = path;
        Parameters.assertNotNull(flags);
        this.flags = flags;
    }

    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        // Passing this picks the SshFxpStat overload of handle at compile time.
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        return "SshFxpStat {"
                + "id=" + id
                + ", path='" + path + '\''
                + ", flags=" + flags
                + '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshFxpStat stat, MessageConnection<Message> connection);

    }
}
