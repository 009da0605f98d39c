/*
 * Message carrying a request id and a required byte array of data, handed to its Handler together
 * with the connection through accept.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshFxpData extends Message<SshFxpData.Handler> {

    public final int id;
    public final byte[] data;

    public SshFxpData(int id, byte[] data) {
        this.id = id;
        Parameters.assertNotNull(data);
        this.data = data;
    }

    public void accept(Handler visitor, MessageConnection<Message> connection) {
        visitor.handle(this, connection);
    }

    public String toString() {
        // Prints only the data length, so logging a large payload never dumps its bytes.
        return "SshFxpData {" + "id=" + id + ", data.length=" + data.length + '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshFxpData message, MessageConnection<Message> connection);
    }
}
