/*
 * Describes a request to create a symbolic link, made of a request id, the link's own path and the
 * path it points to. accept passes the message and its connection to a Handler, the same dispatch
 * the stat, status, version and write messages use.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshFxpSymLink extends Message<SshFxpSymLink.Handler> {

    public final int id;
    public final String linkPath;
    public final String targetPath;

    /**
     * Both paths are strings, so a call that swaps link and target still compiles; order is link
     * first, then target.
     */
    public SshFxpSymLink(int id, String linkPath, String targetPath) {
        this.id = id;
        Parameters.assertNotNull(linkPath);
        this.linkPath = linkPath;
        Parameters.assertNotNull(targetPath);
        this.targetPath = targetPath;
    }

    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        return "SshFxpSymLink {"
                + "id=" + id
                + ", linkPath='" + linkPath + '\''
                + ", targetPath='" + targetPath + '\''
                + '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshFxpSymLink symLink, MessageConnection<Message> connection);

    }
}
