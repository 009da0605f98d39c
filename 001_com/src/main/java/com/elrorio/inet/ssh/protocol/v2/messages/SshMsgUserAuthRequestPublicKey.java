/*
 * Carries a public-key user-authentication request without a signature: the user name and service
 * name from the superclass, an algorithm name and a java.security.PublicKey. accept dispatches to
 * the nested Handler, and every field is final and set once in the constructor.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.net.connection.MessageConnection;

import java.security.PublicKey;

import static com.elrorio.util.Parameters.assertNotNull;

public class SshMsgUserAuthRequestPublicKey extends SshMsgUserAuthRequest<SshMsgUserAuthRequestPublicKey.Handler> {

    /**
     * Held as a plain string; nothing here checks it against the algorithm of publicKey.
     */
    public final String publicKeyAlgorithm;
    public final PublicKey publicKey;

    public SshMsgUserAuthRequestPublicKey(String username, String serviceName, String publicKeyAlgorithm, PublicKey publicKey) {
        super(username, serviceName);

        // Both extra arguments go through assertNotNull before being stored, after the superclass
        // constructor has run.
        assertNotNull(publicKeyAlgorithm);
        this.publicKeyAlgorithm = publicKeyAlgorithm;

        assertNotNull(publicKey);
        this.publicKey = publicKey;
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
        // publicKey is printed with its own toString, so this text depends on the key
        // implementation.
        return "SshMsgUserAuthRequestPublicKey {" +
                "username='" + username + '\'' +
                ", serviceName='" + serviceName + '\'' +
                ", publicKeyAlgorithm='" + publicKeyAlgorithm + '\'' +
                ", publicKey=" + publicKey +
                '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshMsgUserAuthRequestPublicKey message, MessageConnection<Message> connection);

    }

}
