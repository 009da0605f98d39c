/*
 * Builds the message codec table for a fixed-group Diffie-Hellman exchange, in which message 30
 * decodes as SshMsgKexDhInit and 31 as SshMsgKexDhReply. The static factories create the codecs.
 * The reply codec is given a public key codec bound to the chosen provider, plus a signature
 * codec. update then registers the entries into a MessageCodec.
 */
package com.elrorio.inet.ssh.protocol.v2.transport.keyexchange;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgKexDhInitCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgKexDhReplyCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeyCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeys;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.SignatureCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.Signatures;
import com.elrorio.inet.ssh.protocol.v2.messages.Signature;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhInit;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhReply;
import com.elrorio.util.Parameters;
import com.elrorio.util.crypto.CryptoServicesProvider;
import com.elrorio.util.io.DataCodec;

import java.security.Provider;
import java.security.PublicKey;

public class DiffieHellmanKeyExchangeMessages implements MessageCodec.Factory {

    /**
     * Delegates with the provider from CryptoServicesProvider.instance(); the overload called
     * follows that method's declared return type.
     */
    public static DiffieHellmanKeyExchangeMessages defaultMessages() {
        return defaultMessages(CryptoServicesProvider.instance());
    }

    public static DiffieHellmanKeyExchangeMessages defaultMessages(String provider) {
        DataCodec<java.security.PublicKey> publicKeyCodec = PublicKeys.init(new PublicKeyCodec(), provider);
        DataCodec<Signature> signatureCodec = Signatures.init(new SignatureCodec());
        return new DiffieHellmanKeyExchangeMessages(
            new MessageCodec.Entry(30, new SshMsgKexDhInitCodec(), SshMsgKexDhInit.class),
            new MessageCodec.Entry(31, new SshMsgKexDhReplyCodec(publicKeyCodec, signatureCodec), SshMsgKexDhReply.class)
        );
    }

    /**
     * Same table as the String overload, but the public key codec is bound to a Provider instance.
     */
    public static DiffieHellmanKeyExchangeMessages defaultMessages(Provider provider) {
        DataCodec<java.security.PublicKey> publicKeyCodec = PublicKeys.init(new PublicKeyCodec(), provider);
        DataCodec<Signature> signatureCodec = Signatures.init(new SignatureCodec());
        return new DiffieHellmanKeyExchangeMessages(
            new MessageCodec.Entry(30, new SshMsgKexDhInitCodec(), SshMsgKexDhInit.class),
            new MessageCodec.Entry(31, new SshMsgKexDhReplyCodec(publicKeyCodec, signatureCodec), SshMsgKexDhReply.class)
        );
    }

    /**
     * Kept as passed and handed to codec.set on each update call.
     */
    private final MessageCodec.Entry[] entries;

    public DiffieHellmanKeyExchangeMessages(MessageCodec.Entry... entries) {
        Parameters.assertNotNull(entries);
        this.entries = entries;
    }

    /**
     * Registers this factory's entries on the given codec and passes on whatever set returns.
     */
    public MessageCodec update(MessageCodec codec) {
        return codec.set(entries);
    }

}
