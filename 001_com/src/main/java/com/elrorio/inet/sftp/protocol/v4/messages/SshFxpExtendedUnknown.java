/*
 * Extended request that holds a type name and a raw payload for a type that has no class of its
 * own. The request id lives in the SshFxpExtended superclass, and accept dispatches to this
 * class's own Handler.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshFxpExtendedUnknown extends SshFxpExtended<SshFxpExtendedUnknown.Handler> {

    public final String type;
    public final byte[] data;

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

    /**
     * Only data.length is printed, not the bytes, so the output stays short at any payload size: a
     * 4096-byte payload shows as data.length=4096.
     */
    @Override
    public String toString() {
        return "SshFxpExtendedUnknown {" +
                "id=" + id +
                ", type='" + type + '\'' +
                ", data.length=" + data.length +
                '}';
    }

    public interface Handler extends Message.HandlerBase {


        void handle(SshFxpExtendedUnknown message, MessageConnection<Message> connection);

    }
}
