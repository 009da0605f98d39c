/*
 * Builds the message codec table for a Diffie-Hellman group exchange, where the group is
 * negotiated. Message 30 is the old-style request, 34 the request, 31 the group, 32 the init and
 * 33 the reply. Numbers 30 and 31 are reused with different message classes than in the
 * fixed-group table, so which factory is applied to a MessageCodec decides how those numbers
 * decode. Only the reply codec needs the provider-bound public key codec and the signature codec,
 * and update registers all five entries.
 */
package com.elrorio.inet.ssh.protocol.v2.transport.keyexchange;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgKexDhGexGroupCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgKexDhGexInitCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgKexDhGexReplyCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgKexDhGexRequestCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgKexDhGexRequestOldCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeyCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeys;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.SignatureCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.Signatures;
import com.elrorio.inet.ssh.protocol.v2.messages.Signature;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexGroup;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexInit;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexReply;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexRequestOld;
import com.elrorio.util.Parameters;
import com.elrorio.util.crypto.CryptoServicesProvider;
import com.elrorio.util.io.DataCodec;

import java.security.Provider;
import java.security.PublicKey;

public class DiffieHellmanKeyGroupExchangeMessages implements MessageCodec.Factory {

    /**
     * Uses CryptoServicesProvider.instance() to pick the provider; the overload called follows
     * that method's declared type.
     */
    public static DiffieHellmanKeyGroupExchangeMessages defaultMessages() {
        return defaultMessages(CryptoServicesProvider.instance());
    }

    /**
     * Creates the public key and signature codecs once and gives them to the reply codec only; the
     * other four codecs take no arguments.
     */
    public static DiffieHellmanKeyGroupExchangeMessages defaultMessages(String provider) {
        DataCodec<java.security.PublicKey> publicKeyCodec = PublicKeys.init(new PublicKeyCodec(), provider);
        DataCodec<Signature> signatureCodec = Signatures.init(new SignatureCodec());
        return new DiffieHellmanKeyGroupExchangeMessages(
            new MessageCodec.Entry(30, new SshMsgKexDhGexRequestOldCodec(), SshMsgKexDhGexRequestOld.class),
            new MessageCodec.Entry(34, new SshMsgKexDhGexRequestCodec(), SshMsgKexDhGexRequest.class),
            new MessageCodec.Entry(31, new SshMsgKexDhGexGroupCodec(), SshMsgKexDhGexGroup.class),
            new MessageCodec.Entry(32, new SshMsgKexDhGexInitCodec(), SshMsgKexDhGexInit.class),
            new MessageCodec.Entry(33, new SshMsgKexDhGexReplyCodec(publicKeyCodec, signatureCodec), SshMsgKexDhGexReply.class)
        );
    }

    /**
     * Lists the same five entries as the String overload, with the key codec bound to a Provider
     * instance instead of a name.
     */
    public static DiffieHellmanKeyGroupExchangeMessages defaultMessages(Provider provider) {
        DataCodec<java.security.PublicKey> publicKeyCodec = PublicKeys.init(new PublicKeyCodec(), provider);
        DataCodec<Signature> signatureCodec = Signatures.init(new SignatureCodec());
        return new DiffieHellmanKeyGroupExchangeMessages(
            new MessageCodec.Entry(30, new SshMsgKexDhGexRequestOldCodec(), SshMsgKexDhGexRequestOld.class),
            new MessageCodec.Entry(34, new SshMsgKexDhGexRequestCodec(), SshMsgKexDhGexRequest.class),
            new MessageCodec.Entry(31, new SshMsgKexDhGexGroupCodec(), SshMsgKexDhGexGroup.class),
            new MessageCodec.Entry(32, new SshMsgKexDhGexInitCodec(), SshMsgKexDhGexInit.class),
            new MessageCodec.Entry(33, new SshMsgKexDhGexReplyCodec(publicKeyCodec, signatureCodec), SshMsgKexDhGexReply.class)
        );
    }

    /**
     * The array is kept as passed, so whatever array the caller supplies is what update registers.
     */
    private final MessageCodec.Entry[] entries;

    public DiffieHellmanKeyGroupExchangeMessages(MessageCodec.Entry... entries) {
        Parameters.assertNotNull(entries);
        this.entries = entries;
    }

    /**
     * Hands all entries to codec.set and returns its result.
     */
    public MessageCodec update(MessageCodec codec) {
        return codec.set(entries);
    }

}
