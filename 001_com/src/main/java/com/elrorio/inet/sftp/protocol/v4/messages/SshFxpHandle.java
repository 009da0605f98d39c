/*
 * Message that carries a request id and a handle as a byte array. The constructor checks the
 * handle with Parameters.assertNotNull, and accept dispatches to the Handler declared for this
 * class.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

import java.util.Arrays;

public class SshFxpHandle extends Message<SshFxpHandle.Handler> {

    public final int id;
    /**
     * The array is stored by reference, so changes the caller makes to it later are visible here.
     */
    public final byte[] handle;

    public SshFxpHandle(int id, byte[] handle) {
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
        return "SshFxpHandle {" +
                "id=" + id +
                ", handle=" + Arrays.toString(handle) +
                '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshFxpHandle message, MessageConnection<Message> connection);

    }
}
