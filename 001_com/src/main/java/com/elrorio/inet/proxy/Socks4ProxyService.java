/*
 * Performs a SOCKS4 connect handshake on a raw connection that is already connected. openProxy
 * sends one connect request with the target port, IPv4 address and user name, reads one command
 * response, and fails unless its result equals the request-granted code. The password argument is
 * not sent. A single static codec encodes and decodes the messages. Each message is logged at
 * FINER with the connection's addresses, before it is written or after it is read.
 */
package com.elrorio.inet.proxy;

import com.elrorio.inet.proxy.socks.protocol.v4.marshaling.MessageCodec;
import com.elrorio.inet.proxy.socks.protocol.v4.marshaling.Messages;
import com.elrorio.inet.proxy.socks.protocol.v4.messages.CommandResponse;
import com.elrorio.inet.proxy.socks.protocol.v4.messages.CommandResult;
import com.elrorio.inet.proxy.socks.protocol.v4.messages.ConnectRequest;
import com.elrorio.inet.proxy.socks.protocol.v4.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.TransportAddress;
import com.elrorio.util.net.connection.Connection;
import com.elrorio.util.net.connection.SyncRawConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Socks4ProxyService implements ProxyService {

    private static final MessageCodec MESSAGE_CODEC = Messages.init(new MessageCodec());

    private final Logger logger;


    public Socks4ProxyService(Logger logger) {
        Parameters.assertNotNull(logger);
        this.logger = logger;
    }


    @Override
    public void openProxy(SyncRawConnection connection, TransportAddress target, String username, String password)
        throws IOException {
        InputStream in = new SyncRawConnection.ConnectionInputStream(connection);
        OutputStream out = new SyncRawConnection.ConnectionOutputStream(connection);

        // The address is cast to Inet4Address before anything is sent, so an IPv6 target fails
        // with ClassCastException at this point. The request takes an IPv4 address rather than a
        // host name.
        send(new ConnectRequest(target.getPort(), (Inet4Address) target.inetAddress(), username), out, connection);
        CommandResponse response = receive(CommandResponse.class, in, connection);
        // Any result other than granted is reported with its raw code. The connection stays open
        // for the caller, such as ProxySocketConnector, to close.
        if (response.result != CommandResult.REQUEST_GRANTED.code) {
            throw new ProxyService.ServerException("SOCKS4 proxy error: " + response.result);
        }
    }


    private void send(Message message, OutputStream out, Connection connection)
        throws IOException {
        logOutgoingMessage(connection, message);
        MESSAGE_CODEC.write(message, out);
    }


    /**
     * The class is handed to the codec so it reads the expected reply type; the cast on return is
     * unchecked.
     */
    private <M extends Message> M receive(Class<M> messageClass, InputStream in, Connection connection)
        throws IOException {
        Message message = MESSAGE_CODEC.read(messageClass, in);
        logIncomingMessage(connection, message);

        return (M) message;
    }


    private void logOutgoingMessage(Connection connection, Message message) {
        // The isLoggable check avoids formatting the message when FINER is off.
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER,
                       String.format("Outgoing SOCKS4 proxy message at [%s <-> %s]: %s.",
                              connection.localAddress(), connection.remoteAddress(), message));
        }
    }


    private void logIncomingMessage(Connection connection, Message message) {
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER,
                       String.format("Incoming SOCKS4 proxy message at [%s <-> %s]: %s.",
                              connection.localAddress(), connection.remoteAddress(), message));
        }
    }
}
