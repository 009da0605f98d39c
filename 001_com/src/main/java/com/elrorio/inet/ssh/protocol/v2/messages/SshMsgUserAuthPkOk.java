/*
 * Carries a public-key algorithm name and the key it refers to, both passed to assertNotNull in
 * the constructor. accept hands the message and its connection to the nested Handler that
 * handlerClass reports.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.net.connection.MessageConnection;

import java.security.PublicKey;

import static com.elrorio.util.Parameters.assertNotNull;

public class SshMsgUserAuthPkOk extends Message<SshMsgUserAuthPkOk.Handler> {

    /**
     * Kept as a separate string and never derived from publicKey, so the constructor does not
     * compare the two.
     */
    public final String publicKeyAlgorithm;

    public final PublicKey publicKey;

    public SshMsgUserAuthPkOk(String publicKeyAlgorithm, PublicKey publicKey) {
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
    public void accept(Handler handler, MessageConnection connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        // The key is printed through its own toString, so the text depends on the PublicKey
        // implementation passed in.
        return "SshMsgUserAuthPkOk {" +
                "publicKeyAlgorithm='" + publicKeyAlgorithm + '\'' +
                ", publicKey=" + publicKey +
                '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshMsgUserAuthPkOk msg, MessageConnection connection);

    }

}
