/*
 * Request message that carries a request id and a handle as a byte array. The handle is checked
 * with Parameters.assertNotNull, and accept calls the Handler overload for this class.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

import java.util.Arrays;

public class SshFxpReaddir extends Message<SshFxpReaddir.Handler> {

    public final int id;
    /**
     * The handle is kept by reference, not copied, and toString prints each of its bytes.
     */
    public final byte[] handle;

    public SshFxpReaddir(int id, byte[] handle) {
        this.id = id;
        Parameters.assertNotNull(handle);
        this.handle = handle;
    }

    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        return "SshFxpReaddir {" +
                "id=" + id +
                ", handle=" + Arrays.toString(handle) +
                '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshFxpReaddir message, MessageConnection<Message> connection);

    }
}
