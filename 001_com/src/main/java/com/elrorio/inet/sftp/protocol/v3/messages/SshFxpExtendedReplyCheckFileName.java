/*
 * Reply to a check-file-name extended request, holding the hash algorithm the server used and the
 * raw hash bytes. The request id comes from SshFxpExtendedReply, and accept routes the message to
 * the Handler declared below.
 */
package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

import java.util.Arrays;

/**
 * The server sends a SSH_FXP_EXTENDED_REPLY packet, corresponding
 * to the SSH_FXP_EXTENDED request in the following format:
 * <p>
 * uint32          request-ID
 * string          "check-file-name"
 * string          hash-algorithm
 * string          hash
 */
public class SshFxpExtendedReplyCheckFileName extends SshFxpExtendedReply<SshFxpExtendedReplyCheckFileName.Handler> {

    /**
     * A single algorithm name, whereas the matching request carries a list of candidates.
     */
    public final String  hashAlgorithmUsed;
    public final byte[]  data;

    public SshFxpExtendedReplyCheckFileName(int id, String hashAlgorithmUsed, byte[] data) {
        // Both the algorithm name and the hash bytes are required; the bytes are kept without a
        // copy.
        super(id);
        Parameters.assertNotNull(hashAlgorithmUsed);
        this.hashAlgorithmUsed = hashAlgorithmUsed;
        Parameters.assertNotNull(data);
        this.data = data;
    }

    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        // Unlike SshFxpData, every byte of the hash is printed.
        return "SshFxpExtendedReplyCheckFileName {" +
                "id=" + id +
                ", hashAlgorithmUsed='" + hashAlgorithmUsed + '\'' +
                ", data=" + Arrays.toString(data) +
                '}';
    }

    public interface Handler extends HandlerBase {
        void handle(SshFxpExtendedReplyCheckFileName message, MessageConnection<Message> connection);
    }
}
