/*
 * Carries the acceptance of a channel open. It pairs the recipient's channel number with the
 * sender's own channel and states the sender's initial window and maximum packet size. The size
 * checks match those in SshMsgChannelOpen. handlerClass names the nested Handler, and accept hands
 * the message and connection to that handler's handle method.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshMsgChannelOpenConfirmation extends Message<SshMsgChannelOpenConfirmation.Handler> {

    public final int recipientChannel;
    public final int senderChannel;
    public final long initialWindowSize;
    public final int maxPacketSize;

    /**
     * Rejects a negative window and a maxPacketSize below 1: window 0 with packet size 32768
     * passes, while packet size 0 throws. Channel numbers are not checked.
     */
    public SshMsgChannelOpenConfirmation(int recipientChannel, int senderChannel, long initialWindowSize, int maxPacketSize) {
        this.recipientChannel = recipientChannel;
        this.senderChannel = senderChannel;

        Parameters.assertGreaterOrEqual(initialWindowSize, 0L, "Bad initial window size.");
        this.initialWindowSize = initialWindowSize;

        Parameters.assertGreater(maxPacketSize, 0L, "Bad max packet size.");
        this.maxPacketSize = maxPacketSize;
    }

    @Override
    public Class handlerClass() {
        return Handler.class;
    }

    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        return "SshMsgChannelOpenConfirmation {" +
                "recipientChannel=" + recipientChannel +
                ", senderChannel=" + senderChannel +
                ", initialWindowSize=" + initialWindowSize +
                ", maxPacketSize=" + maxPacketSize +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgChannelOpenConfirmation message, MessageConnection<Message> connection);

    }
}
