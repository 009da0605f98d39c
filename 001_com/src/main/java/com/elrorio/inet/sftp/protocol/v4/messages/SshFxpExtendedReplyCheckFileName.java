/*
 * Immutable reply message that carries the name of a hash algorithm and a block of result bytes,
 * with the request id held by the SshFxpExtendedReply superclass. accept calls
 * handler.handle(this, connection), so Java picks the Handler overload for this exact class. Code
 * that reacts to this reply implements the nested Handler and needs no instanceof tests.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

import java.util.Arrays;

public class SshFxpExtendedReplyCheckFileName extends SshFxpExtendedReply<SshFxpExtendedReplyCheckFileName.Handler> {

    public final String hashAlgorithmUsed;
    /**
     * The caller's array is stored without a copy, so later writes to it show up in this message
     * and in its toString output.
     */
    public final byte[] data;

    public SshFxpExtendedReplyCheckFileName(int id, String hashAlgorithmUsed, byte[] data) {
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
        return "SshFxpExtendedReplyCheckFileName {" +
                "id=" + id +
                ", hashAlgorithmUsed='" + hashAlgorithmUsed + '\'' +
                ", data=" + Arrays.toString(data) +
                '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshFxpExtendedReplyCheckFileName message, MessageConnection<Message> connection);

    }
}
