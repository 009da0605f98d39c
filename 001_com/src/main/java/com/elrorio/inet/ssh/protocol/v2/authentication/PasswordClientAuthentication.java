/*
 * Performs SSH password user authentication on the client side: applyTo first lets the factory
 * given to the constructor update the session's message codec, then sends one password request and
 * checks the reply with the inherited assertSuccess. The username and password are fixed at
 * construction and reused on each call to applyTo.
 */
package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestPassword;
import com.elrorio.inet.ssh.protocol.v2.transport.TransportConnection;
import com.elrorio.util.Parameters;

public class PasswordClientAuthentication extends AbstractClientAuthentication {

    private final String username;
    private final String password;

    public static PasswordClientAuthentication defaultAuthentication(String username, String password) {
        return new PasswordClientAuthentication(PasswordAuthenticationMessages.defaultMessages(), username, password);
    }

    public PasswordClientAuthentication(MessageCodec.Factory codecFactory, String username, String password) {
        super(codecFactory);
        Parameters.assertNotNull(username);
        this.username = username;
        Parameters.assertNotNull(password);
        this.password = password;
    }

    /**
     * init must run before sendPassword so that the factory's entries are on the session codec
     * before the request is written and its reply is read.
     */
    public void applyTo(TransportConnection connection, String serviceName) throws Exception {
        init(connection);
        sendPassword(connection, serviceName);
    }

    public String toString() {
        // The password is always printed as a fixed run of asterisks, so logging this object never
        // shows its value.
        return "PasswordAuthenticationOperation {" +
                "username='" + username + '\'' +
                ", password='*****'" +
                ", banner='" + banner + '\'' +
                ", bannerLanguageTag='" + bannerLanguageTag + '\'' +
                '}';
    }

    @Override
    protected void init(TransportConnection connection) {
        super.init(connection);
        // Runs the base setup first, then hands the connection's session codec to the factory; the
        // codec that update returns is not used.
        codecFactory.update(connection.session().messageCodec);
    }

    /**
     * Exactly one request is written and exactly one reply is read, so any exchange beyond that,
     * such as a password change prompt, is left to assertSuccess to handle.
     */
    private void sendPassword(TransportConnection connection, String serviceName) throws Exception {
        connection.write(new SshMsgUserAuthRequestPassword(username, serviceName, password));
        Message response = receive(connection);
        assertSuccess(response);
    }

}
