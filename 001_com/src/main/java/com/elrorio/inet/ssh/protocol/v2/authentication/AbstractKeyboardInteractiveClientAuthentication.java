package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthInfoRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthInfoResponse;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestKeyboardInteractive;
import com.elrorio.inet.ssh.protocol.v2.messages.UserAuthInfoRequestPrompt;
import com.elrorio.inet.ssh.protocol.v2.transport.TransportConnection;
import com.elrorio.util.Parameters;

import java.util.Collections;
import java.util.List;

/**
 * A base class for {@link ClientAuthentication} implementations based on <em>keyboard-interactive</em> authentication.
 */
public abstract class AbstractKeyboardInteractiveClientAuthentication extends AbstractClientAuthentication {

    /**
     * The language tag sent with the authentication request.
     */
    protected static final String LANGUAGE_TAG = "en";

    /**
     * The username sent for authentication.
     */
    protected final String username;

    /**
     * Constructs an instance with a message codec factory and client username.
     *
     * @param codecFactory the factory used to resolve the ssh message codecs.
     */
    protected AbstractKeyboardInteractiveClientAuthentication(MessageCodec.Factory codecFactory, String username) {
        super(codecFactory);
        Parameters.assertNotNull(username);
        this.username = username;
    }

    /**
     * Sends to the specified ssh connection a <em>keyboard-interactive</em> authentication request using the username set
     * during construction, and answers every info request the server sends.
     * <p>
     * Finally, it checks the server's final response; if the server does not report success, the method throws an error;
     * the caller can assume that the client has been authenticated successfully otherwise.
     *
     * @throws PartialSuccessException if this instance is part of a group of authentication methods and there are more methods left.
     * @throws InvalidCredentialsException if the server reports unsuccessful authentication.
     */
    @Override
    public void applyTo(TransportConnection connection, String serviceName) throws Exception {
        // Resets the banner and registers this method's codecs before the request is written, so
        // the request and info messages can be encoded and decoded.
        init(connection);
        sendRequest(connection, serviceName);
        Message response;
        // The server may send any number of info requests. Each one is answered, and the first
        // other message ends the exchange.
        do {
            response = receive(connection);
            if (response instanceof SshMsgUserAuthInfoRequest) {
                handle((SshMsgUserAuthInfoRequest) response, connection);
            } else {
                break;
            }
        } while (true);

        // Throws unless that final message is a success.
        assertSuccess(response);
    }

    @Override
    protected void init(TransportConnection connection) {
        super.init(connection);
        this.codecFactory.update(connection.session().messageCodec);
    }

    protected void sendRequest(TransportConnection connection, String serviceName) throws Exception {
        // No submethods are requested.
        connection.write(
                new SshMsgUserAuthRequestKeyboardInteractive(username, serviceName, LANGUAGE_TAG, Collections.emptyList())
        );
    }

    /**
     * Responses are sent in the order returned, one info response per info request.
     */
    protected void handle(SshMsgUserAuthInfoRequest response, TransportConnection connection) throws Exception {
        List<String> responses = responsesFor(response.name, response.instruction, response.prompts);
        connection.write(new SshMsgUserAuthInfoResponse(responses));
    }

    /**
     * Should return one response per prompt, in prompt order. An exception aborts authentication
     * before any response to this request is sent.
     */
    protected abstract List<String> responsesFor(String name, String instruction, List<UserAuthInfoRequestPrompt> prompts) throws Exception;
}
