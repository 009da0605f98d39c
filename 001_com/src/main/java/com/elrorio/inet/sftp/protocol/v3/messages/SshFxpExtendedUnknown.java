/*
 * Holds an extended request whose type name has no dedicated class, keeping the type string and
 * the undecoded payload so that a handler can still answer it. The id is passed to SshFxpExtended
 * and read back in toString.
 */
package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

/**
 * The message format depends on a type of the vendor-specific extension.
 */
public class SshFxpExtendedUnknown extends SshFxpExtended<SshFxpExtendedUnknown.Handler> {

    public final String type;
    public final byte[] data;

    /**
     * The type and the payload must be non-null; an empty payload is allowed.
     */
    public SshFxpExtendedUnknown(int id, String type, byte[] data) {
        super(id);
        Parameters.assertNotNull(type);
        this.type = type;
        Parameters.assertNotNull(data);
        this.data = data;
    }

    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        // Prints the payload length only, not its bytes.
        return "SshFxpExtendedUnknown {" +
                "id=" + id +
                ", type='" + type + '\'' +
                ", data.length=" + data.length +
                '}';
    }

    public interface Handler extends HandlerBase {
        void handle(SshFxpExtendedUnknown message, MessageConnection<Message> connection);
    }
}
