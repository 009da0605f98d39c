/*
 * Carries channel data for one recipient channel as a slice of a byte array, marked by offset and
 * length. handlerClass names the nested Handler, and accept hands the message and connection to
 * its handle method. The array reference is kept, not copied.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshMsgChannelData extends Message<SshMsgChannelData.Handler> {

    public final int recipientChannel;
    public final byte[] data;
    public final int offset;
    public final int length;

    /**
     * Rejects a null array; offset and length are stored as given, so the caller must keep them
     * inside data.
     */
    public SshMsgChannelData(int recipientChannel, byte[] data, int offset, int length) {
        this.recipientChannel = recipientChannel;

        Parameters.assertNotNull(data);
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    /**
     * Sends the whole array, so a 10-byte array gives offset 0 and length 10; a null array fails
     * when data.length is read, before the main constructor's null check.
     */
    public SshMsgChannelData(int recipientChannel, byte[] data) {
        this(recipientChannel, data, 0, data.length);
    }

    @Override
    public Class handlerClass() {
        return Handler.class;
    }

    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    /**
     * Prints the array's length rather than its bytes, so payload contents stay out of the string.
     */
    @Override
    public String toString() {
        return "SshMsgChannelData {" +
                "recipientChannel=" + recipientChannel +
                ", data.length=" + data.length +
                ", offset=" + offset +
                ", length=" + length +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgChannelData message, MessageConnection<Message> connection);

    }

}
