/*
 * Message carrying a request id and a required handle byte array. accept passes it, with the
 * connection, to the Handler overload for this type.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

import java.util.Arrays;

public class SshFxpClose extends Message<SshFxpClose.Handler> {

    public final int id;
    public final byte[] handle;

    public SshFxpClose(int id, byte[] handle) {
        this.id = id;
        Parameters.assertNotNull(handle);
        // The array reference is stored as given without a copy, so later changes by the caller
        // show through here.
        this.handle = handle;
    }

    public void accept(Handler visitor, MessageConnection<Message> connection) {
        visitor.handle(this, connection);
    }

    public String toString() {
        return "SshFxpClose {id=" + id + ", handle=" + Arrays.toString(handle) + '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshFxpClose message, MessageConnection<Message> connection);
    }
}
