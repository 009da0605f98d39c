/*
 * Runs the client side of an SSH Diffie-Hellman group exchange over a synchronous message
 * connection. Static factories fill in default group-size bounds and message codecs, and the
 * constructor checks those bounds. exchangeKeys sends a size request, reads the server's group,
 * sends the client's public value and reads the reply. It then checks the host key through the
 * supplied service, derives the shared secret and exchange hash, and optionally verifies the
 * host's signature. The provider is held as an Object that may be a String or a Provider, and
 * verifySignature branches on which one it is.
 */
package com.elrorio.inet.ssh.protocol.v2.transport.keyexchange;

import com.elrorio.crypto.Hash;
import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.ClientSession;
import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.ComponentSigner;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.Signer;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.Signers;
import com.elrorio.inet.ssh.protocol.v2.messages.Signature;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexGroup;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexInit;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexReply;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexRequest;
import com.elrorio.util.Parameters;
import com.elrorio.util.crypto.CryptoServicesProvider;
import com.elrorio.util.net.connection.SyncMessageConnection;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.Provider;
import java.security.PublicKey;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;

// ---------------------------------------------------------------------------
// Client-side implementation of the Diffie-Hellman group exchange key exchange.
// ---------------------------------------------------------------------------
public class DiffieHellmanGroupClientKeyExchange extends DiffieHellmanGroupKeyExchange implements ClientKeyExchange {

    /**
     * The default bounds are the prime bit lengths of three named groups, so a request asks for a
     * group no smaller than GROUP_1, prefers the size of GROUP_14 and accepts up to GROUP_18.
     */
    public static final int DEFAULT_MIN = DiffieHellmanGroup.GROUP_1.p.bitLength();
    public static final int DEFAULT_N = DiffieHellmanGroup.GROUP_14.p.bitLength();
    public static final int DEFAULT_MAX = DiffieHellmanGroup.GROUP_18.p.bitLength();

    /**
     * These limits, 1024 to 8192 bits, apply only to the bounds given to the constructor, not to
     * the group the server sends.
     */
    private static final int MIN_GROUP_SIZE = 1024;
    private static final int MAX_GROUP_SIZE = 8 * 1024;

    /**
     * The same min, n and max sent in the request are fed into the exchange hash, so they must not
     * change between the two steps.
     */
    private final int min;
    private final int n;
    private final int max;
    private final boolean hostKeySignatureVerificationRequired;

    /**
     * The String and Provider overloads differ only in the provider type, and both reach the
     * constructor that takes the provider as an Object.
     */
    public static DiffieHellmanGroupClientKeyExchange defaultExchange(MessageCodec.Factory codecFactory, String hashAlgorithm, boolean hostKeySignatureVerificationRequired, String provider) {
        return new DiffieHellmanGroupClientKeyExchange(
                codecFactory,
                hashAlgorithm,
                provider,
                DEFAULT_MIN,
                DEFAULT_N,
                DEFAULT_MAX,
                hostKeySignatureVerificationRequired
        );
    }

    public static DiffieHellmanGroupClientKeyExchange defaultExchange(MessageCodec.Factory codecFactory, String hashAlgorithm, boolean hostKeySignatureVerificationRequired, Provider provider) {
        return new DiffieHellmanGroupClientKeyExchange(
                codecFactory,
                hashAlgorithm,
                provider,
                DEFAULT_MIN,
                DEFAULT_N,
                DEFAULT_MAX,
                hostKeySignatureVerificationRequired
        );
    }

    /**
     * Builds the codec factory from the default group-exchange messages, using the same provider
     * that is passed on for hashing and signing.
     */
    public static DiffieHellmanGroupClientKeyExchange defaultExchange(String hashAlgorithm, boolean hostKeySignatureVerificationRequired, String provider) {
        return defaultExchange(
                DiffieHellmanKeyGroupExchangeMessages.defaultMessages(provider),
                hashAlgorithm,
                hostKeySignatureVerificationRequired,
                provider
        );
    }

    public static DiffieHellmanGroupClientKeyExchange defaultExchange(String hashAlgorithm, boolean hostKeySignatureVerificationRequired, Provider provider) {
        return defaultExchange(
                DiffieHellmanKeyGroupExchangeMessages.defaultMessages(provider),
                hashAlgorithm,
                hostKeySignatureVerificationRequired,
                provider
        );
    }

    /**
     * Uses CryptoServicesProvider.instance() as the provider.
     */
    public static DiffieHellmanGroupClientKeyExchange defaultExchange(String hashAlgorithm, boolean hostKeySignatureVerificationRequired) {
        return defaultExchange(hashAlgorithm, hostKeySignatureVerificationRequired, CryptoServicesProvider.instance());
    }

    public DiffieHellmanGroupClientKeyExchange(MessageCodec.Factory codecFactory, String hashAlgorithm, Object provider, int min, int n, int max, boolean hostKeySignatureVerificationRequired) {
        super(codecFactory, hashAlgorithm, provider);

        // For example, 1024, 2048 and 8192 pass because each value is no larger than the next,
        // while n = 1000 fails because it is below min.
        Parameters.assertTrue(MIN_GROUP_SIZE <= min && min <= n && n <= max && max <= MAX_GROUP_SIZE, "Bad group size values.");

        this.min = min;
        this.n = n;
        this.max = max;
        this.hostKeySignatureVerificationRequired = hostKeySignatureVerificationRequired;
    }

    /**
     * Each read is cast straight to the expected message type, so a different message from the
     * peer ends the exchange with a ClassCastException.
     */
    @Override
    public KeyExchangeResult exchangeKeys(SyncMessageConnection<Message> connection, ClientSession session, HostKeyVerificationService hostKeyVerificationService) throws Exception {
        // set up the session's message codec for the key exchange messages
        codecFactory.update(session.messageCodec);

        // Sent only after the codec update above, so the group-exchange messages can be encoded
        // and decoded.
        connection.write(new SshMsgKexDhGexRequest(min, n, max));

        SshMsgKexDhGexGroup group = (SshMsgKexDhGexGroup) connection.read();

        // With the defaults, a 2048-bit prime is accepted, while a 512-bit prime is rejected
        // before any key pair is generated.
        int groupSize = group.p.bitLength();
        if (groupSize < min || groupSize > max) {
            throw new IllegalStateException("Group size out of requested range: " + groupSize);
        }

        KeyPair dhKeyPair = generateKeyPair(group.p, group.g);
        // x stays local and is used only to compute the shared secret, while e is both sent to the
        // server and hashed.
        BigInteger x = ((DHPrivateKey) dhKeyPair.getPrivate()).getX();
        BigInteger e = ((DHPublicKey) dhKeyPair.getPublic()).getY();

        connection.write(new SshMsgKexDhGexInit(e));

        SshMsgKexDhGexReply dhGexReply = (SshMsgKexDhGexReply) connection.read();

        // does this key belong to the remote host we think we're talking to?
        hostKeyVerificationService.assertKeyValid(connection.remoteAddress().inetAddress(), dhGexReply.hostKey);

        // ok good, generate a shared secret
        byte[] sharedSecret = computeSharedSecret(x, dhGexReply.f, group.p);

        // ...and an exchange hash
        Hash hash = createHash();
        // Hashes the requested bounds, the server's group, both public values and the shared
        // secret, tying the hash to this exact exchange.
        byte[] exchangeHash = exchangeHashFor(
                hash,
                session.clientIdentificationString,
                session.serverIdentificationString,
                session.clientKexInitMessage,
                session.serverKexInitMessage,
                dhGexReply.hostKeyBlob,
                min,
                n,
                max,
                group.p,
                group.g,
                e,
                dhGexReply.f,
                sharedSecret
        );

        // is the signature good over the exchange hash?
        if (hostKeySignatureVerificationRequired) {
            // When the flag is false, the result is returned without checking that the host signed
            // the exchange hash.
            verifySignature(exchangeHash, dhGexReply.hostKey, dhGexReply.signature);
        }

        // Returns the Hash object together with the secret, the exchange hash and the host key
        // that the verification service accepted.
        return new KeyExchangeResult(hash, sharedSecret, exchangeHash, dhGexReply.hostKey);
    }

    @Override
    public String toString() {
        return "DiffieHellmanGroupClientKeyExchange {" +
                "hashAlgorithm='" + hashAlgorithm + '\'' +
                ", provider='" + provider + '\'' +
                ", min=" + min +
                ", n=" + n +
                ", max=" + max +
                '}';
    }

    /**
     * Chooses the SHA-1 signer setup by the provider's runtime type, and passes a null String for
     * any other value, including null.
     */
    protected void verifySignature(byte[] exchangeHash, PublicKey hostKey, Signature signature) throws Exception {
        Signer signer;

        if (provider instanceof String) {
            signer = Signers.initSha1(new ComponentSigner(), (String) provider);
        } else if (provider instanceof Provider) {
            signer = Signers.initSha1(new ComponentSigner(), (Provider) provider);
        } else {
            signer = Signers.initSha1(new ComponentSigner(), (String) null);
        }

        signer.assertSignatureValid(exchangeHash, hostKey, signature);
    }
}
