/*
 * Request to close a handle, with the request id used to match the reply. accept hands the message
 * to the Handler interface declared here, so code implementing SshFxpClose.Handler receives the
 * typed message together with the connection it came on.
 */
package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

import java.util.Arrays;

/**
 * SSH_FXP_CLOSE closes an open file or directory.
 * The SSH_FXP_CLOSE request has the following format:
 *
 * uint32     id
 * string     handle
 */
public class SshFxpClose extends Message<SshFxpClose.Handler> {

    public final int id;
    /**
     * Stored as passed, not copied, so later changes by the caller show through.
     */
    public final byte[] handle;

    public SshFxpClose(int id, byte[] handle) {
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
        // Arrays.toString prints each byte, whereas an array's own toString shows only its
        // identity.
        return "SshFxpClose {" +
                "id=" + id +
                ", handle=" + Arrays.toString(handle) +
                '}';
    }

    public interface Handler extends HandlerBase {
        void handle(SshFxpClose message, MessageConnection<Message> connection);
    }
}
