/*
 * Request message that names a file together with FileOpenFlags and FileAttributes under a request
 * id. Three static factories cover common cases: each fixes the FileOpenFlags constructor
 * arguments and uses FileAttributes.empty(). The public constructor takes all four values for any
 * other combination. Every factory ends in that constructor, so its null checks also apply to the
 * factory results, and accept dispatches to the Handler overload for this class.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshFxpOpen extends Message<SshFxpOpen.Handler> {

    public final int id;
    public final String filename;
    public final FileOpenFlags openFlags;
    public final FileAttributes attributes;

    /**
     * Sets only the first flag position, with textModeRequired in the seventh. For example,
     * reading(1, "a.txt", false) builds the flags (true, false, false, false, false, false,
     * false).
     */
    public static SshFxpOpen reading(int id, String filename, boolean textModeRequired) {
        FileOpenFlags openFlags = new FileOpenFlags(true, false, false, false, false, false, textModeRequired);
        return new SshFxpOpen(id, filename, openFlags, FileAttributes.empty());
    }

    /**
     * Sets the second and fourth positions and puts truncate in the fifth. The third position
     * stays false here, which is the difference from appending.
     */
    public static SshFxpOpen writing(int id, String filename, boolean truncate, boolean textModeRequired) {
        FileOpenFlags openFlags = new FileOpenFlags(false, true, false, true, truncate, false, textModeRequired);
        return new SshFxpOpen(id, filename, openFlags, FileAttributes.empty());
    }

    /**
     * Matches writing with truncate false, except that the third position is also true: (false,
     * true, true, true, false, false, textModeRequired).
     */
    public static SshFxpOpen appending(int id, String filename, boolean textModeRequired) {
        FileOpenFlags openFlags = new FileOpenFlags(false, true, true, true, false, false, textModeRequired);
        return new SshFxpOpen(id, filename, openFlags, FileAttributes.empty());
    }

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

    public interface Handler extends Message.HandlerBase {

        void handle(SshFxpOpen message, MessageConnection<Message> connection);

    }
}
