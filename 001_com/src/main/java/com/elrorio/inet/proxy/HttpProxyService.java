/*
 * Opens a tunnel through an HTTP proxy on a raw connection that is already connected. openProxy
 * writes one connect request with the target host, port and proxy credentials, reads one response,
 * and fails unless the status is 200. A single client codec encodes and decodes the messages. Each
 * message is logged at FINER with the connection's local and remote addresses, before it is
 * written or after it is read.
 */
package com.elrorio.inet.proxy;

import com.elrorio.inet.proxy.http.protocol.marshaling.MessageCodec;
import com.elrorio.inet.proxy.http.protocol.marshaling.Messages;
import com.elrorio.inet.proxy.http.protocol.messages.ConnectRequest;
import com.elrorio.inet.proxy.http.protocol.messages.ConnectResponse;
import com.elrorio.inet.proxy.http.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.TransportAddress;
import com.elrorio.util.net.connection.Connection;
import com.elrorio.util.net.connection.SyncRawConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpProxyService implements ProxyService {

    /**
     * Static, so the same client codec serves every instance and every call.
     */
    private static final MessageCodec MESSAGE_CODEC = Messages.client();
    private static final int          STATUS_OK     = 200;

    private final Logger logger;


    public HttpProxyService(Logger logger) {
        Parameters.assertNotNull(logger);

        this.logger = logger;
    }


    @Override
    public void openProxy(SyncRawConnection connection, TransportAddress target, String username, String password)
        throws IOException {
        // Stream views over the connection are made per call, and nothing here closes them or the
        // connection, so the caller must clean up on failure.
        InputStream in = new SyncRawConnection.ConnectionInputStream(connection);
        OutputStream out = new SyncRawConnection.ConnectionOutputStream(connection);

        send(new ConnectRequest(target.getHost(), target.getPort(), username, password), out, connection);
        ConnectResponse response = receive(in, connection);
        // Any other status, for example 407, raises ServerException with the reason phrase and
        // code, and the connection is left open.
        if (response.statusCode != STATUS_OK) {
            throw new ProxyService.ServerException(String.format("HTTP proxy error: %s(%s).", response.reasonPhrase, response.statusCode));
        }

    }


    private void send(Message message, OutputStream out, Connection connection)
        throws IOException {
        logOutgoingMessage(connection, message);
        MESSAGE_CODEC.write(message, out);
    }


    /**
     * The cast is unchecked: the caller's target type picks M, so a reply of another type fails
     * only at the assignment.
     */
    private <M extends Message> M receive(InputStream in, Connection connection) throws IOException {
        Message message = MESSAGE_CODEC.read(in);
        logIncomingMessage(connection, message);

        return (M) message;
    }


    private void logOutgoingMessage(Connection connection, Message message) {
        // The isLoggable check skips building the formatted string when FINER is off.
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, String.format("Outgoing HTTP proxy message at [%s <-> %s]: %s.",
                                     connection.localAddress(), connection.remoteAddress(), message));
        }
    }


    private void logIncomingMessage(Connection connection, Message message) {
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, String.format("Incoming HTT proxy message at [%s <-> %s]: %s.",
                                     connection.localAddress(), connection.remoteAddress(), message));
        }
    }
}
