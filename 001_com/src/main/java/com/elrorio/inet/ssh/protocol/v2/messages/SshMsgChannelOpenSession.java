/*
 * Requests a session channel; it carries only the sender channel, initial window and maximum
 * packet size, which SshMsgChannelOpen validates. handlerClass names the nested Handler, and
 * accept passes this message and the connection to that handler's handle method.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.net.connection.MessageConnection;

public class SshMsgChannelOpenSession extends SshMsgChannelOpen<SshMsgChannelOpenSession.Handler> {

    /**
     * Adds no fields, so the base checks are the only validation: a negative window or a packet
     * size of 0 throws.
     */
    public SshMsgChannelOpenSession(int senderChannel, long initialWindowSize, int maxPacketSize) {
        super(senderChannel, initialWindowSize, maxPacketSize);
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
        return "SshMsgChannelOpenSession {" +
                "senderChannel=" + senderChannel +
                ", initialWindowSize=" + initialWindowSize +
                ", maxPacketSize=" + maxPacketSize +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgChannelOpenSession message, MessageConnection<Message> connection);

    }

}
