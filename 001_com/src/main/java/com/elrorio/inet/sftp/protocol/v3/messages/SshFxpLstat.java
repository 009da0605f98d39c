package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

/**
 * SSH_FXP_LSTAT and SSH_FXP_STAT are used to retrieve file attributes.
 * SSH_FXP_LSTAT does not follow symbolic links on UNIX-like systems,
 * while SSH_FXP_STAT does.
 * SSH_FXP_LSTAT differs from SSH_FXP_STAT only in that it does
 * not follow symbolic links.
 * Both messages have the same format:
 *
 * uint32     id
 * string     path
 */
public class SshFxpLstat extends Message<SshFxpLstat.Handler> {

    /**
     * The reply, SshFxpAttrs or a status message, carries this id.
     */
    public final int id;
    public final String path;

    /**
     * The path must be non-null. If it names a symbolic link, the attributes describe the link
     * itself.
     */
    public SshFxpLstat(int id, String path) {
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
        return "SshFxpLstat {" +
                "id=" + id +
                ", path='" + path + '\'' +
                '}';
    }

    public interface Handler extends HandlerBase {
        void handle(SshFxpLstat message, MessageConnection<Message> connection);
    }
}
