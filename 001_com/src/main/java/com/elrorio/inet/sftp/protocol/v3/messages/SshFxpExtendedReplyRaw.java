package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

import java.util.Arrays;

/**
 * This reply carries the protocol-specific message as a raw byte array.
 * The client on its side has to correctly recognize a message from such array.
 */
public class SshFxpExtendedReplyRaw extends SshFxpExtendedReply<SshFxpExtendedReplyRaw.Handler> {

    /**
     * The unparsed reply payload. The receiver must decode it according to the request that this
     * id answers.
     */
    public final byte[] data;

    /**
     * Data must be non-null. It may be empty and is stored without copying.
     */
    public SshFxpExtendedReplyRaw(int id, byte[] data) {
        super(id);
        Parameters.assertNotNull(data);
        this.data = data;
    }

    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        return "SshFxpExtendedReplyRaw {" +
                "id=" + id +
                ", data=" + Arrays.toString(data) +
                '}';
    }

    public interface Handler extends HandlerBase {
        void handle(SshFxpExtendedReplyRaw message, MessageConnection<Message> connection);
    }
}
