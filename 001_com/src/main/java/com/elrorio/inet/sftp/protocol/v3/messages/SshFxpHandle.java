package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

import java.util.Arrays;

/**
 * SSH_FXP_HANDLE is a response to SSH_FXP_OPEN or SSH_FXP_OPENDIR.
 * The handle should be considered opaque by the client; the server
 * is free to use any format for the handle which is convenient to it.
 * The handle is passed in SSH_FXP_READ, SSH_FXP_WRITE, SSH_FXP_READDIR,
 * SSH_FXP_CLOSE, SSH_FXP_FSTAT, and SSH_FXP_FSETSTAT messages.
 */
public class SshFxpHandle extends Message<SshFxpHandle.Handler> {

    /**
     * Must match the id of the open or opendir request being answered.
     */
    public final int id;
    /**
     * These exact bytes are sent back in later read, write, readdir, close, fstat and fsetstat
     * requests. They are kept by reference, so the array must not be changed after construction.
     */
    public final byte[] handle;

    public SshFxpHandle(int id, byte[] handle) {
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
        return "SshFxpHandle {" +
                "id=" + id +
                ", handle=" + Arrays.toString(handle) +
                '}';
    }

    public interface Handler extends HandlerBase {
        void handle(SshFxpHandle message, MessageConnection<Message> connection);
    }
}
