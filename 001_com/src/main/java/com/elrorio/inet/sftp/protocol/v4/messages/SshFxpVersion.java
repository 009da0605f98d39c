/*
 * Carries a protocol version number and a map of extension names to values. The one-argument
 * constructor supplies a new, empty LinkedHashMap, which keeps insertion order, so toString lists
 * extensions in the order they were added. accept passes the message and connection to a Handler.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

import java.util.LinkedHashMap;
import java.util.Map;

public class SshFxpVersion extends Message<SshFxpVersion.Handler> {

    public final int version;
    public final Map<String, String> extensionData;

    public SshFxpVersion(int version, Map<String, String> extensionData) {
        this.version = version;
        Parameters.assertNotNull(extensionData);
        // The map is kept by reference, so later changes made through the caller's map show
        // through this field.
        this.extensionData = extensionData;
    }

    public SshFxpVersion(int version) {
        this(version, new LinkedHashMap<>());
    }

    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        return "SshFxpVersion {"
                + "version=" + version
                + ", extensionData=" + extensionData
                + '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshFxpVersion version, MessageConnection<Message> connection);

    }
}
