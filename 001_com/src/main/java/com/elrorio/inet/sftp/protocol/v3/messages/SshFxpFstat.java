/*
 * Request for the attributes of a file that is already open, identified by its handle; the id ties
 * it to the SshFxpAttrs reply.
 */
package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

import java.util.Arrays;

/**
 * The SSH_FXP_FSTAT request can be used instead of SSH_FXP_STAT
 * when a file is opened.
 * <p>
 * uint32     id
 * string     handle
 */
public class SshFxpFstat extends Message<SshFxpFstat.Handler> {

    public final int id;
    public final byte[] handle;

    /**
     * The handle is usually the byte array from an earlier SshFxpHandle reply; only null is
     * rejected, and the length is not checked.
     */
    public SshFxpFstat(int id, byte[] handle) {
        this.id = id;
        Parameters.assertNotNull(handle);
        this.handle = handle;
    }


    /**
     * Dispatches to SshFxpFstat.Handler, passing along the connection so the handler can answer on
     * it.
     */
    @Override
    public void accept(SshFxpFstat.Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        return "SshFxpFstat {" +
                "id=" + id +
                ", handle=" + Arrays.toString(handle) +
                '}';
    }

    public interface Handler extends HandlerBase {
        void handle(SshFxpFstat message, MessageConnection<Message> connection);
    }
}
