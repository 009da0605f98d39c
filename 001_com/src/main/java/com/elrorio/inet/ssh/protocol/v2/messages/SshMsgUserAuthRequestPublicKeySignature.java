/*
 * Carries a public-key user-authentication request that includes a signature, alongside the user
 * name and service name kept by the superclass. It differs from SshMsgUserAuthRequestPublicKey
 * only by the extra signature field. It dispatches to its own nested Handler through accept, so
 * the two kinds of request reach different handle methods.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.net.connection.MessageConnection;

import java.security.PublicKey;

import static com.elrorio.util.Parameters.assertNotNull;

public class SshMsgUserAuthRequestPublicKeySignature extends SshMsgUserAuthRequest<SshMsgUserAuthRequestPublicKeySignature.Handler> {

    public final String publicKeyAlgorithm;
    public final PublicKey publicKey;
    /**
     * Signature resolves to the Signature type of this package, because java.security.Signature is
     * not imported here.
     */
    public final Signature signature;

    public SshMsgUserAuthRequestPublicKeySignature(String username,
                                                   String serviceName,
                                                   String publicKeyAlgorithm,
                                                   PublicKey publicKey,
                                                   Signature signature) {

        super(username, serviceName);

        // The algorithm, key and signature are checked with assertNotNull in that order, after the
        // superclass constructor has stored the user name and service name.
        assertNotNull(publicKeyAlgorithm);
        this.publicKeyAlgorithm = publicKeyAlgorithm;

        assertNotNull(publicKey);
        this.publicKey = publicKey;

        assertNotNull(signature);
        this.signature = signature;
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
        // Key and signature are printed with their own toString methods.
        return "SshMsgUserAuthRequestPublicKeySignature {" +
                "username='" + username + '\'' +
                ", serviceName='" + serviceName + '\'' +
                ", publicKeyAlgorithm='" + publicKeyAlgorithm + '\'' +
                ", publicKey=" + publicKey +
                ", signature=" + signature +
                '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshMsgUserAuthRequestPublicKeySignature message, MessageConnection<Message> connection);

    }

}
