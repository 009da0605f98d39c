/*
 * Holds a channel-open request whose type has no dedicated message class. It keeps the type string
 * and the remaining request bytes uninterpreted. The base class checks the window and packet size
 * first. handlerClass names the nested Handler, and accept dispatches this message and its
 * connection to it.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.HexFormat;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshMsgChannelOpenUnknown extends SshMsgChannelOpen<SshMsgChannelOpenUnknown.Handler> {

    public final String channelType;
    public final byte[] data;


    /**
     * The channel type comes first here, unlike the other open messages. A null channelType or
     * data array throws; the data array is kept by reference.
     */
    public SshMsgChannelOpenUnknown(String channelType, int senderChannel, long initialWindowSize, int maxPacketSize, byte[] data) {
        super(senderChannel, initialWindowSize, maxPacketSize);
        Parameters.assertNotNull(channelType);

        this.channelType = channelType;

        Parameters.assertNotNull(data);
        this.data = data;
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
     * Prints data through HexFormat, so the request-specific bytes can be inspected even though
     * they were not parsed.
     */
    @Override
    public String toString() {
        return "SshMsgChannelOpenUnknown {" +
                "channelType='" + channelType + '\'' +
                ", senderChannel=" + senderChannel +
                ", initialWindowSize=" + initialWindowSize +
                ", maxPacketSize=" + maxPacketSize +
                ", data=" + HexFormat.formatData(data) +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgChannelOpenUnknown message, MessageConnection<Message> connection);

    }
}
