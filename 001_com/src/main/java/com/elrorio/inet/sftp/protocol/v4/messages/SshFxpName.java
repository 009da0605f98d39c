/*
 * Message that carries a request id and an array of NameEntry values. accept sends the message to
 * the Handler overload for this class.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

import java.util.Arrays;

public class SshFxpName extends Message<SshFxpName.Handler> {

    public final int id;
    public final NameEntry[] entries;

    /**
     * Because of the varargs parameter, new SshFxpName(7) gets an empty array, while an explicit
     * null array reaches the assertNotNull check. The array is stored without a copy, and toString
     * relies on each entry's own toString.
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

    public interface Handler extends Message.HandlerBase {

        void handle(SshFxpName message, MessageConnection<Message> connection);

    }
}
