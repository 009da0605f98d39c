/*
 * Requests a channel that forwards to a TCP host and port, and records the originator's address
 * and port. The shared window and packet-size checks in SshMsgChannelOpen run first. Then the host
 * and originator strings are checked for null. handlerClass names the nested Handler, and accept
 * dispatches this message and its connection to it.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshMsgChannelOpenDirectTcpIp extends SshMsgChannelOpen<SshMsgChannelOpenDirectTcpIp.Handler> {

    public final String host;
    public final int port;
    public final String originatorAddress;
    public final int originatorPort;

    /**
     * Because super runs first, a bad packet size throws before a null host is noticed. Both ports
     * are stored without range checks.
     */
    public SshMsgChannelOpenDirectTcpIp(int senderChannel, long initialWindowSize, int maxPacketSize, String host, int port, String originatorAddress, int originatorPort) {
        super(senderChannel, initialWindowSize, maxPacketSize);
        Parameters.assertNotNull(host);

        this.host = host;
        this.port = port;

        Parameters.assertNotNull(originatorAddress);
        this.originatorAddress = originatorAddress;
        this.originatorPort = originatorPort;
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
     * Quotes host and originatorAddress so that empty or space-padded strings stay visible in
     * logs.
     */
    @Override
    public String toString() {
        return "SshMsgChannelOpenDirectTcpIp {" +
                "senderChannel=" + senderChannel +
                ", initialWindowSize=" + initialWindowSize +
                ", maxPacketSize=" + maxPacketSize +
                ", host='" + host + '\'' +
                ", port=" + port +
                ", originatorAddress='" + originatorAddress + '\'' +
                ", originatorPort=" + originatorPort +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgChannelOpenDirectTcpIp message, MessageConnection<Message> connection);

    }

}
