package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

import java.util.Arrays;

/**
 * SSH_FXP_NAME returns information about one or more file names.
 * It is used in response to SSH_FXP_REALPATH and SSH_FXP_READDIR requests.
 * <p>
 * uint32     id
 * uint32     count
 * repeats count times:
 * string     filename
 * string     longname
 * ATTRS      attrs
 */
public class SshFxpName extends Message<SshFxpName.Handler> {

    public final int id;
    /**
     * The array length gives the count field. Individual entries are not checked for null.
     */
    public final NameEntry[] entries;

    /**
     * Calling with no entries gives an empty array, which is allowed. An explicit null array is
     * rejected.
     */
    public SshFxpName(int id, NameEntry... entries) {
        this.id = id;
        Parameters.assertNotNull(entries);
        this.entries = entries;
    }

    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        return "SshFxpName {" +
                "id=" + id +
                ", entries=" + Arrays.toString(entries) +
                '}';
    }

    public interface Handler extends HandlerBase {
        void handle(SshFxpName message, MessageConnection<Message> connection);
    }
}
