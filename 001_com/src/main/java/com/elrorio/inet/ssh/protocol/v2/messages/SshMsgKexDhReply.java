/*
 * Carries a key-exchange reply made of a host public key, the value f and a signature, each passed
 * to assertNotNull in the constructor. handlerClass names the nested Handler type, and accept
 * passes this message and its connection to that handler's handle method, so the reply reaches
 * code typed for it.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.HexFormat;
import com.elrorio.util.net.connection.MessageConnection;

import java.math.BigInteger;
import java.security.PublicKey;

import static com.elrorio.util.Parameters.assertNotNull;

public class SshMsgKexDhReply extends Message<SshMsgKexDhReply.Handler> {

    public final PublicKey hostKey;

    public final BigInteger f;

    public final Signature signature;

    /**
     * The constructor does not set this and it is not final, so it stays null until other code
     * assigns it; toString prints it through HexFormat.formatData.
     */
    public byte[] hostKeyBlob;

    public SshMsgKexDhReply(PublicKey hostKey, BigInteger f, Signature signature) {
        assertNotNull(hostKey);
        this.hostKey = hostKey;

        assertNotNull(f);
        this.f = f;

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
        return "SshMsgKexDhReply {" +
                "hostKey=" + hostKey +
                ", f=" + f +
                ", signature=" + signature +
                ", hostKeyBlob=" + HexFormat.formatData(hostKeyBlob) +
                '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshMsgKexDhReply msg, MessageConnection<Message> connection);

    }

}
