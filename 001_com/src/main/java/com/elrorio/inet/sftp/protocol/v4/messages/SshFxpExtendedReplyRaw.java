/*
 * Reply message that keeps an extended reply's payload as undecoded bytes, with the request id
 * held by the SshFxpExtendedReply superclass. accept hands the message to the Handler overload
 * declared for this class.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

import java.util.Arrays;

public class SshFxpExtendedReplyRaw extends SshFxpExtendedReply<SshFxpExtendedReplyRaw.Handler> {

    /**
     * The reference is kept as given after the Parameters.assertNotNull check, so the caller and
     * this message share one array.
     */
    public final byte[] data;

    public SshFxpExtendedReplyRaw(int id, byte[] data) {
        super(id);
        Parameters.assertNotNull(data);
        this.data = data;
    }


    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    /**
     * Arrays.toString prints every byte, so a 1000-byte payload gives a string with 1000 numbers.
     */
    @Override
    public String toString() {
        return "SshFxpExtendedReplyRaw {" +
                "id=" + id +
                ", data=" + Arrays.toString(data) +
                '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshFxpExtendedReplyRaw message, MessageConnection<Message> connection);

    }
}
