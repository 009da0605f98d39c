/*
 * Reply carrying a block of bytes read from an open file, tied to its request by id; accept
 * dispatches it to SshFxpData.Handler with the connection.
 */
package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

/**
 * The SSH_FXP_DATA packet is used to return data read from a file
 * previously opened using SSH_FXP_OPEN
 */
public class SshFxpData extends Message<SshFxpData.Handler> {

    public final int id;
    public final byte[] data;

    public SshFxpData(int id, byte[] data) {
        this.id = id;
        // Only null is rejected, so an empty array gives a zero-length data reply.
        Parameters.assertNotNull(data);
        this.data = data;
    }

    @Override
    public void accept(SshFxpData.Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        // Prints only the length, so large payloads never end up in the string form.
        return "SshFxpData {" +
                "id=" + id +
                ", data.length=" + data.length +
                '}';
    }

    public interface Handler extends HandlerBase {
        void handle(SshFxpData message, MessageConnection<Message> connection);
    }
}
