/*
 * Request to open or create a file, combining a file name, a FileOpenFlags value and initial
 * attributes. The three static factories cover reading, appending and writing; each supplies empty
 * attributes, so no attribute group is marked present. accept dispatches the message to
 * SshFxpOpen.Handler.
 */
package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

/**
 * SSH_FXP_OPEN opens or creates a file for reading or writing.
 * The server will respond with SSH_FXP_HANDLE or SSH_FXP_STATUS.
 *
 * uint32     id
 * string     filename
 * uint32     pflags
 * ATTRS      attrs
 */
public class SshFxpOpen extends Message<SshFxpOpen.Handler> {

    public final int id;
    public final String         filename;
    public final FileOpenFlags  openFlags;
    public final FileAttributes attributes;

    /**
     * Sets read only; write, append, create, truncate and exclusive are all false.
     */
    public static SshFxpOpen reading(int id, String filename) {
        return new SshFxpOpen(id, filename, new FileOpenFlags(true, false, false, false, false, false), FileAttributes.empty());
    }

    /**
     * Sets write, append and create, with truncate and exclusive false, so a missing file is
     * created and existing content is kept.
     */
    public static SshFxpOpen appending(int id, String filename) {
        return new SshFxpOpen(id, filename, new FileOpenFlags(false, true, true, true, false, false), FileAttributes.empty());
    }

    /**
     * Write and create are always set; truncate comes from the caller, so writing(7, name, true)
     * sets truncate while false leaves it clear. Exclusive is never set by any of the three
     * factories.
     */
    public static SshFxpOpen writing(int id, String filename, boolean truncate) {
        return new SshFxpOpen(id, filename, new FileOpenFlags(false, true, false, true, truncate, false), FileAttributes.empty());
    }

    /**
     * Every reference argument is asserted non-null, so a caller with no attributes must pass
     * FileAttributes.empty() rather than null.
     */
    public SshFxpOpen(int id, String filename, FileOpenFlags openFlags, FileAttributes attributes) {
        this.id = id;
        Parameters.assertNotNull(filename);
        this.filename = filename;
        Parameters.assertNotNull(openFlags);
        this.openFlags = openFlags;
        Parameters.assertNotNull(attributes);
        this.attributes = attributes;
    }

    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        return "SshFxpOpen {" +
                "id=" + id +
                ", filename='" + filename + '\'' +
                ", openFlags=" + openFlags +
                ", attributes=" + attributes +
                '}';
    }

    public interface Handler extends HandlerBase {
        void handle(SshFxpOpen message, MessageConnection<Message> connection);
    }
}
