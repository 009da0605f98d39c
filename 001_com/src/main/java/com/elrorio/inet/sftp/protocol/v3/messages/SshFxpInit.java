/*
 * First message of a session, carrying the protocol version number and a map of extension name and
 * value pairs; accept dispatches it to SshFxpInit.Handler.
 */
package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

import java.util.Map;

/**
 * Initial client message.
 */
public class SshFxpInit extends Message<SshFxpInit.Handler> {

    public final int version;
    public final Map<String, String> extensionData;

    /**
     * The version is stored without a range check, and the map must be non-null but may be empty;
     * it is kept as given, so changes made by the caller remain visible.
     */
    public SshFxpInit(int version, Map<String, String> extensionData) {
        this.version = version;
        Parameters.assertNotNull(extensionData);
        this.extensionData = extensionData;
    }

    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        return "SshFxpInit {" +
                "version=" + version +
                ", extensionData=" + extensionData +
                '}';
    }

    public interface Handler extends HandlerBase {
        void handle(SshFxpInit message, MessageConnection<Message> connection);
    }
}
