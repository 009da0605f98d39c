/*
 * Holds a write request made of a request id, a file handle, the file offset to write at and a
 * slice of a byte array. The four-argument constructor takes the whole array as the slice. accept
 * passes the message and connection to a Handler.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

import java.util.Arrays;

public class SshFxpWrite extends Message<SshFxpWrite.Handler> {

    public final int id;
    public final byte[] handle;
    public final long offset;
    public final byte[] data;
    /**
     * dataOffset and dataLength pick the slice of data; for example 4 and 10 cover data[4] through
     * data[13]. Both are stored as given.
     */
    public final int dataOffset;
    public final int dataLength;

    public SshFxpWrite(int id, byte[] handle, long offset, byte[] data, int dataOffset, int dataLength) {
        this.id = id;
        Parameters.assertNotNull(handle);
        this.handle = handle;
        this.offset = offset;
        Parameters.assertNotNull(data);
        this.data = data;
        this.dataOffset = dataOffset;
        this.dataLength = dataLength;
    }

    public SshFxpWrite(int id, byte[] handle, long offset, byte[] data) {
        // data.length is read before the delegated constructor runs, so a null data throws
        // NullPointerException here rather than at its null check.
        this(id, handle, offset, data, 0, data.length);
    }

    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        return "SshFxpWrite {"
                + "id=" + id
                + ", handle=" + Arrays.toString(handle)
                + ", offset=" + offset
                + ", dataLength=" + dataLength
                + '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshFxpWrite write, MessageConnection<Message> connection);

    }
}
