package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestNone;
import com.elrorio.inet.ssh.protocol.v2.transport.TransportConnection;
import com.elrorio.util.Parameters;

/**
 * Authenticates with the "none" method, which sends only the username.
 */
public class NoneClientAuthentication extends AbstractClientAuthentication {

    /**
     * Returns a default instance with which the given username is used for none authentication.
     * 
     * @param username the authentication username.
     */
    public static NoneClientAuthentication defaultAuthentication(String username) {
        // Uses the password messages factory because it registers the "none" request codec.
        return new NoneClientAuthentication(PasswordAuthenticationMessages.defaultMessages(), username);
    }

    private final String username;

    /**
     * Constructs an instance with a message codec factory and client username.
     *
     * @param codecFactory the factory used to resolve the ssh message codecs.
     */
    public NoneClientAuthentication(MessageCodec.Factory codecFactory, String username) {
        super(codecFactory);
        Parameters.assertNotNull(username);
        this.username = username;
    }

    /**
     * Sends to the specified ssh connection a user authentication request based on the username used in constructing this instance.
     * <p>
     * Finally, it checks the server's response; if the server does not report success, the method throws an error;
     * the caller can assume that the client has been authenticated successfully otherwise.
     *
     * @throws PartialSuccessException if this instance is part of a group of authentication methods and there are more methods left.
     * @throws InvalidCredentialsException if the server reports unsuccessful authentication.
     */
    @Override
    public void applyTo(TransportConnection connection, String serviceName) throws Exception {
        // Registers the codecs before writing, so the "none" request can be encoded.
        init(connection);
        sendUsername(connection, serviceName);
    }

    @Override
    public String toString() {
        return "NoneClientAuthentication {" +
                "username='" + username + '\'' +
                ", banner='" + banner + '\'' +
                ", bannerLanguageTag='" + bannerLanguageTag + '\'' +
                '}';
    }

    @Override
    protected void init(TransportConnection connection) {
        super.init(connection);
        this.codecFactory.update(connection.session().messageCodec);
    }

    /**
     * Writes a single request and checks the next reply that is not a banner or another message
     * handled in place. Any reply but success throws, so a component authentication goes on to its
     * next method.
     */
    private void sendUsername(TransportConnection connection, String serviceName) throws Exception {
        connection.write(new SshMsgUserAuthRequestNone(username, serviceName));

        Message response = receive(connection);
        assertSuccess(response);
    }
}
