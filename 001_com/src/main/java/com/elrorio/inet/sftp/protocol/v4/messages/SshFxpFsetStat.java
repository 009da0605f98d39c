/*
 * Request message that pairs a file handle with a FileAttributes value under a request id. Because
 * it extends Message directly, it declares its own id field. The constructor checks the handle and
 * the attributes with Parameters.assertNotNull, and accept calls the Handler overload for this
 * class.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

import java.util.Arrays;

public class SshFxpFsetStat extends Message<SshFxpFsetStat.Handler> {

    public final int id;
    /**
     * The handle array is kept by reference, and toString prints each of its bytes.
     */
    public final byte[] handle;
    public final FileAttributes attributes;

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

    public interface Handler extends Message.HandlerBase {

        void handle(SshFxpFsetStat message, MessageConnection<Message> connection);

    }
}
