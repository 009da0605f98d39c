/*
 * Request message that carries a request id and two path strings. Both paths are checked with
 * Parameters.assertNotNull in the order the parameters are given, and accept dispatches to the
 * Handler for this class.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshFxpRename extends Message<SshFxpRename.Handler> {

    public final int id;
    public final String oldPath;
    /**
     * Nothing compares newPath with oldPath, so equal values are accepted. toString quotes both,
     * for example oldPath='a', newPath='b'.
     */
    public final String newPath;

    public SshFxpRename(int id, String oldPath, String newPath) {
        this.id = id;
        Parameters.assertNotNull(oldPath);
        this.oldPath = oldPath;
        Parameters.assertNotNull(newPath);
        this.newPath = newPath;
    }

    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        return "SshFxpRename {" +
                "id=" + id +
                ", oldPath='" + oldPath + '\'' +
                ", newPath='" + newPath + '\'' +
                '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshFxpRename message, MessageConnection<Message> connection);

    }
}
