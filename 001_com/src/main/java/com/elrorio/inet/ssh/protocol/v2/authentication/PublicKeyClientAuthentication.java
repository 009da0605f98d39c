/*
 * Performs SSH public key user authentication for the client in two round trips. First it sends
 * the public key without a signature and requires an SshMsgUserAuthPkOk reply. Then it signs data
 * bound to the session id and sends the signed request, whose reply must pass the inherited
 * assertSuccess. All instances share one static SignatureService for building and signing that
 * data.
 */
package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.KeyType;
import com.elrorio.inet.ssh.protocol.v2.messages.Signature;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthPkOk;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestPublicKey;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestPublicKeySignature;
import com.elrorio.inet.ssh.protocol.v2.transport.TransportConnection;
import com.elrorio.util.Parameters;

import java.security.KeyPair;

public class PublicKeyClientAuthentication extends AbstractClientAuthentication {

    /**
     * Built once when the class loads, from the default crypto provider, and shared by every
     * instance.
     */
    private static final SignatureService SIGNATURE_SERVICE = SignatureService.defaultService();

    private final String username;
    private final KeyPair keys;

    public static PublicKeyClientAuthentication defaultAuthentication(String username, KeyPair keys) {
        return new PublicKeyClientAuthentication(PublicKeyAuthenticationMessages.defaultMessages(), username, keys);
    }

    public PublicKeyClientAuthentication(MessageCodec.Factory codecFactory, String username, KeyPair keys) {
        super(codecFactory);
        Parameters.assertNotNull(username);
        this.username = username;
        Parameters.assertNotNull(keys);
        this.keys = keys;
    }

    /**
     * The order matters: sendPublicKey throws when the key is not accepted, so no signature is
     * computed or sent for a rejected key.
     */
    public void applyTo(TransportConnection connection, String serviceName) throws Exception {
        init(connection);
        sendPublicKey(connection, serviceName);
        sendSignature(connection, serviceName);
    }

    public String toString() {
        return "PublicKeyClientAuthentication {" +
                "username='" + username + '\'' +
                ", keys=" + keys +
                ", banner='" + banner + '\'' +
                ", bannerLanguageTag='" + bannerLanguageTag + '\'' +
                '}';
    }

    @Override
    protected void init(TransportConnection connection) {
        super.init(connection);
        // Registers the public key request entries and the common entries directly through
        // PublicKeyAuthenticationMessages.init, after the base setup; the returned codec is
        // discarded.
        PublicKeyAuthenticationMessages.init(connection.session().messageCodec);
    }

    private void sendPublicKey(TransportConnection connection, String serviceName) throws Exception {
        // The SSH algorithm name comes from the Java key's algorithm through KeyType.nameOf, which
        // is the same mapping SignatureService uses when it signs.
        connection.write(new SshMsgUserAuthRequestPublicKey(username, serviceName, KeyType.nameOf(keys.getPublic().getAlgorithm()), keys.getPublic()));
        Message response = receive(connection);
        assertPublicKeyOk(response);
    }

    private void sendSignature(TransportConnection connection, String serviceName) throws Exception {
        // The signed data includes the connection's session id, so the signature is valid only for
        // this session; the algorithm name and key in the request below are derived the same way
        // as inside signatureFor, so the server rebuilds identical data.
        Signature signature = SIGNATURE_SERVICE.signatureFor(connection.session().sessionId, username, serviceName, keys);
        connection.write(new SshMsgUserAuthRequestPublicKeySignature(username, serviceName, KeyType.nameOf(keys.getPublic().getAlgorithm()), keys.getPublic(), signature));
        Message response = receive(connection);
        assertSuccess(response);
    }

    /**
     * Any reply that is not SshMsgUserAuthPkOk, including a failure message, is reported as
     * invalid credentials.
     */
    private void assertPublicKeyOk(Message response) throws ClientAuthentication.InvalidCredentialsException {
        if (!(response instanceof SshMsgUserAuthPkOk)) {
            throw new ClientAuthentication.InvalidCredentialsException();
        }
    }

}
