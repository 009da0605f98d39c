/*
 * Request message that carries a request id, a file handle, a long offset and an int length. Only
 * the handle is checked with Parameters.assertNotNull, and accept passes the message to the
 * Handler overload for this class.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

import java.util.Arrays;

public class SshFxpRead extends Message<SshFxpRead.Handler> {

    public final int id;
    public final byte[] handle;
    /**
     * The offset and length are stored as given, with no range check, so a negative length such as
     * -1 passes the constructor unchanged.
     */
    public final long offset;
    public final int length;

    public SshFxpRead(int id, byte[] handle, long offset, int length) {
        this.id = id;
        Parameters.assertNotNull(handle);
        this.handle = handle;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        return "SshFxpRead {" +
                "id=" + id +
                ", handle=" + Arrays.toString(handle) +
                ", offset=" + offset +
                ", length=" + length +
                '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshFxpRead message, MessageConnection<Message> connection);

    }
}
