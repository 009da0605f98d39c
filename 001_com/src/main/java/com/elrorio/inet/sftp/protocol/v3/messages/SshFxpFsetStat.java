package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

import java.util.Arrays;

/**
 * SSH_FXP_FSETSTAT is used to modify attributes of a file, where
 * a file handle according to the API above is convenient.
 * <p>
 * uint32     id
 * string     handle
 * uint32     flags
 * uint64     size
 * uint32     uid
 * uint32     gid
 * uint32     atime
 * uint32     mtime
 */
public class SshFxpFsetStat extends Message<SshFxpFsetStat.Handler> {

    /**
     * The wire fields listed above come from attributes. FileAttributeFlags.flagsFor decides which
     * of them count as present, based on which fields are null.
     */
    public final int id;
    public final byte[] handle;
    public final FileAttributes attributes;

    /**
     * The handle is an opaque value previously returned in SshFxpHandle. It is stored without
     * copying.
     */
    public SshFxpFsetStat(int id, byte[] handle, FileAttributes attributes) {
        this.id = id;
        Parameters.assertNotNull(handle);
        this.handle = handle;
        Parameters.assertNotNull(attributes);
        this.attributes = attributes;
    }

    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        return "SshFxpFsetStat {" +
                "id=" + id +
                ", handle=" + Arrays.toString(handle) +
                ", attributes=" + attributes +
                '}';
    }

    public interface Handler extends HandlerBase {
        void handle(SshFxpFsetStat message, MessageConnection<Message> connection);
    }
}
