/*
 * Request message that carries a request id, a file handle and a FileAttributeFlags value. Both
 * object arguments are checked with Parameters.assertNotNull before they are stored, and accept
 * passes the message to the Handler overload for this class.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

import java.util.Arrays;

public class SshFxpFstat extends Message<SshFxpFstat.Handler> {

    public final int id;
    /**
     * The handle is shared with the caller, not copied.
     */
    public final byte[] handle;
    /**
     * toString relies on FileAttributeFlags' own toString for this part of the text.
     */
    public final FileAttributeFlags flags;

    public SshFxpFstat(int id, byte[] handle, FileAttributeFlags flags) {
        this.id = id;
        Parameters.assertNotNull(handle);
        this.handle = handle;
        Parameters.assertNotNull(flags);
        this.flags = flags;
    }

    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        return "SshFxpFstat {" +
                "id=" + id +
                ", handle=" + Arrays.toString(handle) +
                ", flags=" + flags +
                '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshFxpFstat message, MessageConnection<Message> connection);

    }
}
