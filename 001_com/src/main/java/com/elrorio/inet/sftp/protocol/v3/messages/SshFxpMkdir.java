package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

/**
 * SSH_FXP_MKDIR creates a directory.  The server will respond with
 * a SSH_FXP_STATUS message.
 * <p>
 * <p>
 * uint32     id
 * string     path
 * ATTRS      attrs
 */
public class SshFxpMkdir extends Message<SshFxpMkdir.Handler> {

    /**
     * Request id that the status reply repeats.
     */
    public final int id;
    public final String         path;
    /**
     * Never null; pass FileAttributes.empty() when no attributes are wanted, and flagsFor then
     * reports every group absent.
     */
    public final FileAttributes attributes;

    /**
     * The path is required but not checked for form, so an empty or relative path is passed on
     * unchanged.
     */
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

    public interface Handler extends HandlerBase {
        void handle(SshFxpMkdir message, MessageConnection<Message> connection);
    }
}
