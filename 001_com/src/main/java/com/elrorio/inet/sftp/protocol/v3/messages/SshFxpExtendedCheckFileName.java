package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

import java.util.List;

/**
 * To determine a FileName checksum without downloading the file and calculating it
 * locally, check-file extension can be used. The client sends a SSH_FXP_EXTENDED
 * packet, with the following format:
 * <p>
 * uint32     request-id
 * string      "check-file-name"
 * string      file-name
 * string      hash algorithm
 * uint64      start-offset
 * uint64      length
 * uint32      block-size
 */
public class SshFxpExtendedCheckFileName extends SshFxpExtended<SshFxpExtendedCheckFileName.Handler> {

    /**
     * The path whose contents are to be hashed. It must be non-null.
     */
    public final String        name;
    /**
     * This is a list, although the format above shows a single hash algorithm string. Only null is
     * rejected, so the list may be empty.
     */
    public final List<String>  hashAlgorithmList;
    /**
     * Offset and length are long to hold the uint64 fields.
     */
    public final long          startOffset;
    public final long          length;
    /**
     * Held as int to match the uint32 field.
     */
    public final int           blockSize;

    /**
     * The id goes to the base class.
     */
    public SshFxpExtendedCheckFileName(int id, String name, List<String> hashAlgorithmList, long startOffset, long length, int blockSize) {
        super(id);
        Parameters.assertNotNull(name);
        this.name = name;
        Parameters.assertNotNull(hashAlgorithmList);
        this.hashAlgorithmList = hashAlgorithmList;
        this.startOffset = startOffset;
        this.length = length;
        this.blockSize = blockSize;
    }

    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        return "SshFxpExtendedCheckFileName {" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", hashAlgorithmList=" + hashAlgorithmList +
                ", startOffset=" + startOffset +
                ", length=" + length +
                ", blockSize=" + blockSize +
                '}';
    }

    public interface Handler extends HandlerBase {
        void handle(SshFxpExtendedCheckFileName message, MessageConnection<Message> connection);
    }
}
