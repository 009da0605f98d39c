/*
 * Message that holds only a version number; unlike the other messages in this package, it has no
 * request id. accept hands it to the Handler overload for this class.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.net.connection.MessageConnection;

public class SshFxpInit extends Message<SshFxpInit.Handler> {

    /**
     * Any int is accepted, because the constructor makes no check on it.
     */
    public final int version;

    public SshFxpInit(int version) {
        this.version = version;
    }

    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        return "SshFxpInit {" +
                "version=" + version +
                '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshFxpInit message, MessageConnection<Message> connection);

    }
}
