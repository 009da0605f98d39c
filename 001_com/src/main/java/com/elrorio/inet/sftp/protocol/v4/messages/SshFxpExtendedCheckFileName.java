/*
 * Extended message carrying a file name, a list of hash algorithm names, a start offset, a length
 * and a block size. accept passes it, with the connection, to its Handler.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

import java.util.List;

public class SshFxpExtendedCheckFileName extends SshFxpExtended<SshFxpExtendedCheckFileName.Handler> {

    public final String name;
    /**
     * The list is stored as given and keeps its order. Only null is rejected, so an empty list
     * passes.
     */
    public final List<String> hashAlgorithmList;
    /**
     * The offset, length and block size are stored without any range check, so negative or zero
     * values reach the handler unchanged.
     */
    public final long startOffset;
    public final long length;
    public final int blockSize;

    public SshFxpExtendedCheckFileName(int id, String name, List<String> hashAlgorithmList, long startOffset, long length, int blockSize) {
        super(id);
        Parameters.assertNotNull(name);
        this.name = name;
        Parameters.assertNotNull(hashAlgorithmList);
        this.hashAlgorithmList = hashAlgorithmList;
        this.startOffset  = startOffset;
        this.length = length;
        this.blockSize  = blockSize;
    }

    public void accept(Handler visitor, MessageConnection<Message> connection) {
        visitor.handle(this, connection);
    }

    public String toString() {
        return new StringBuilder()
                .append("SshFxpExtendedCheckFileName {")
                .append("id=").append(id)
                .append(", name='").append(name).append('\'')
                .append(", hashAlgorithmList=").append(hashAlgorithmList)
                .append(", startOffset=").append(startOffset)
                .append(", length=").append(length)
                .append(", blockSize=").append(blockSize)
                .append('}')
                .toString();
    }

    /**
     * HandlerBase is reached without qualification because it is inherited through SshFxpExtended
     * from Message.
     */
    public interface Handler extends HandlerBase {

        void handle(SshFxpExtendedCheckFileName message, MessageConnection<Message> connection);
    }
}
