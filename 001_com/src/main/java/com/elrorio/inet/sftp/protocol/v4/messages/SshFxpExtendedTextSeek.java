/*
 * Extended request that carries a file handle and a line number, with the request id kept by the
 * SshFxpExtended superclass. The constructor checks the handle with Parameters.assertNotNull, and
 * accept sends the message to the Handler overload for this class.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

import java.util.Arrays;

public class SshFxpExtendedTextSeek extends SshFxpExtended<SshFxpExtendedTextSeek.Handler> {

    /**
     * The array is shared with the caller, not copied.
     */
    public final byte[] fileHandle;
    /**
     * The value is stored as given, with no range check, so zero and negative numbers pass the
     * constructor.
     */
    public final long lineNumber;

    public SshFxpExtendedTextSeek(int id, byte[] fileHandle, long lineNumber) {
        super(id);
        Parameters.assertNotNull(fileHandle);
        this.fileHandle = fileHandle;
        this.lineNumber = lineNumber;
    }

    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        return "SshFxpExtendedTextSeek {" +
                "id=" + id +
                ", fileHandle=" + Arrays.toString(fileHandle) +
                ", lineNumber=" + lineNumber +
                '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshFxpExtendedTextSeek message, MessageConnection<Message> connection);

    }
}
