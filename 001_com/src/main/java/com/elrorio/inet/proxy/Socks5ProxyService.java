/*
 * Runs the SOCKS5 client handshake in three steps on a raw connection that is already connected.
 * First it offers the no-auth and password methods. It authenticates with the given credentials
 * only if the proxy picks password. Last, it sends a connect request for the target address and
 * port and requires a succeeded status. Each step sends one message and reads one typed reply
 * through a shared static codec, logging both at FINER. Any unexpected reply raises
 * ServerException and leaves the connection open for the caller to close.
 */
package com.elrorio.inet.proxy;

import com.elrorio.inet.proxy.socks.protocol.v5.marshaling.MessageCodec;
import com.elrorio.inet.proxy.socks.protocol.v5.marshaling.Messages;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.AuthenticationMethodRequest;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.AuthenticationMethodResponse;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.AuthenticationMethodType;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.CommandResponse;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.CommandStatus;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.ConnectRequest;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.Message;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.PasswordAuthenticationRequest;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.PasswordAuthenticationResponse;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.PasswordAuthenticationStatus;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.TransportAddress;
import com.elrorio.util.net.connection.Connection;
import com.elrorio.util.net.connection.SyncRawConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Socks5ProxyService implements ProxyService {

    private static final MessageCodec MESSAGE_CODEC = Messages.init(new MessageCodec());

    private final Logger logger;


    public Socks5ProxyService(Logger logger) {
        Parameters.assertNotNull(logger);
        this.logger = logger;
    }


    @Override
    public void openProxy(SyncRawConnection connection, TransportAddress target, String username, String password)
        throws IOException {
        InputStream in = new SyncRawConnection.ConnectionInputStream(connection);
        OutputStream out = new SyncRawConnection.ConnectionOutputStream(connection);

        // The returned code has already been checked to be NONE or PASSWORD, so these two cases
        // are the only ones to handle.
        int authenticationMethodCode = selectAuthenticationMethod(connection, in, out);
        // With NONE the username and password are ignored entirely, even if they were given.
        if (authenticationMethodCode == AuthenticationMethodType.PASSWORD.code) {
            authenticate(username, password, in, out, connection);
        }

        // The address is passed as an InetAddress without a cast, so, unlike the SOCKS4 path, an
        // IPv6 target is not rejected here.
        send(new ConnectRequest(target.inetAddress(), target.getPort()), out, connection);
        CommandResponse response = receive(CommandResponse.class, in, connection);
        // The raw status goes into the message; for example, status 5 yields "SOCKS5 proxy error:
        // 5".
        if (response.status != CommandStatus.SUCCEEDED.code) {
            throw new ProxyService.ServerException("SOCKS5 proxy error: " + response.status);
        }
    }


    private int selectAuthenticationMethod(SyncRawConnection connection, InputStream in, OutputStream out)
        throws IOException {
        // Both methods are offered in one request, and the proxy chooses. Any choice other than
        // these two is rejected below with the returned method code.
        send(new AuthenticationMethodRequest(AuthenticationMethodType.NONE, AuthenticationMethodType.PASSWORD), out, connection);
        AuthenticationMethodResponse response = receive(AuthenticationMethodResponse.class, in, connection);
        if (response.method != AuthenticationMethodType.NONE.code && response.method != AuthenticationMethodType.PASSWORD.code) {
            throw new ProxyService.ServerException(String.format("SOCKS5 proxy error: unsupported authentication method (%s).", response.method));
        }

        return response.method;
    }


    private void authenticate(String username, String password, InputStream in, OutputStream out, SyncRawConnection connection)
        throws IOException {
        // Reached only after the proxy chose PASSWORD; the username and password go into the
        // request as given.
        send(new PasswordAuthenticationRequest(username, password), out, connection);
        PasswordAuthenticationResponse response = receive(PasswordAuthenticationResponse.class, in, connection);
        // Any non-success status fails, and this step's message does not include the code.
        if (response.statusCode != PasswordAuthenticationStatus.SUCCESS.code) {
            throw new ProxyService.ServerException("SOCKS5 proxy error: authentication failed.");
        }
    }


    private void send(Message message, OutputStream out, Connection connection)
        throws IOException {
        logOutgoingMessage(connection, message);
        MESSAGE_CODEC.write(message, out);
    }


    /**
     * Typed read: the codec is told which reply class to decode, and the result is cast unchecked
     * to the caller's type.
     */
    private <M extends Message> M receive(Class<M> messageClass, InputStream in, Connection connection)
        throws IOException {
        Message message = MESSAGE_CODEC.read(messageClass, in);
        logIncomingMessage(connection, message);

        return (M) message;
    }


    private void logOutgoingMessage(Connection connection, Message message) {
        // The isLoggable check skips string formatting when FINER is disabled.
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER,
                       String.format("Outgoing SOCKS5 proxy message at [%s <-> %s]: %s.",
                              connection.localAddress(), connection.remoteAddress(), message));
        }
    }


    private void logIncomingMessage(Connection connection, Message message) {
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER,
                       String.format("Incoming SOCKS5 proxy message at [%s <-> %s]: %s.",
                              connection.localAddress(), connection.remoteAddress(), message));
        }
    }
}
