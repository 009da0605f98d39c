/*
 * Supplies the shared steps of a Diffie-Hellman key exchange over one fixed group, with p and g
 * held as fields and SHA1 as the hash. A subclass draws a key pair from generateKeyPair and turns
 * the peer's public value into the encoded shared secret with computeSharedSecret. It encodes the
 * host key with hostKeyBlobFor and hashes everything with exchangeHashFor, using a Hash from
 * createHash. Unlike the group-exchange variant, this exchange hash carries no group sizes or
 * group values: only e and f sit between the host key blob and the secret.
 */
package com.elrorio.inet.ssh.protocol.v2.transport.keyexchange;

import com.elrorio.crypto.Hash;
import com.elrorio.crypto.JceHash;
import com.elrorio.inet.ssh.protocol.messages.IdentificationString;
import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeyCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeys;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.MpintCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexInit;
import com.elrorio.util.Parameters;
import com.elrorio.util.io.ByteArrayOutputStream;
import com.elrorio.util.io.DataCodec;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.PublicKey;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

public abstract class DiffieHellmanKeyExchange {

    protected static final String KEY_ALGORITHM = "DH";
    protected static final String HASH_ALGORITHM = "SHA1";
    /**
     * Caps the retry loop in generateKeyPair before it gives up with an exception.
     */
    protected static final int MAX_KEY_GENERATION_ATTEMPTS = 100;

    protected final MessageCodec.Factory codecFactory;
    protected final BigInteger p;
    protected final BigInteger g;
    /**
     * A provider name, a Provider instance, or anything else including null; every lookup treats
     * the last case as the default.
     */
    protected final Object provider;

    public DiffieHellmanKeyExchange(MessageCodec.Factory codecFactory, BigInteger p, BigInteger g, Object provider) {
        Parameters.assertNotNull(codecFactory);
        this.codecFactory = codecFactory;
        Parameters.assertNotNull(p);
        this.p = p;
        Parameters.assertNotNull(g);
        this.g = g;
        this.provider = provider;
    }

    public String toString() {
        return "DiffieHellmanKeyExchange {" +
            "p=" + p +
            ", g=" + g +
            ", provider='" + provider + '\'' +
            '}';
    }

    /**
     * Draws candidate pairs from the stored group until the public value passes publicKeyValid,
     * giving up after MAX_KEY_GENERATION_ATTEMPTS. With p = 23, only public values 2 through 21
     * are kept.
     */
    protected KeyPair generateKeyPair() throws Exception {
        KeyPairGenerator generator;
        if (provider instanceof String)
            generator = KeyPairGenerator.getInstance(KEY_ALGORITHM, (String)provider);
        else if (provider instanceof Provider)
            generator = KeyPairGenerator.getInstance(KEY_ALGORITHM, (Provider)provider);
        else
            generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
        generator.initialize(new DHParameterSpec(p, g));

        for (int i = 0; i < MAX_KEY_GENERATION_ATTEMPTS; i++) {
            KeyPair candidate = generator.genKeyPair();
            BigInteger e = ((DHPublicKey)candidate.getPublic()).getY();
            if (publicKeyValid(e))
                return candidate;
        }
        throw new Exception("Error generation valid DH key pair.");
    }

    // A public value is accepted only when 1 < value < p - 1.
    protected boolean publicKeyValid(BigInteger value) {
        return value.compareTo(BigInteger.ONE) > 0 && value.compareTo(p.subtract(BigInteger.ONE)) < 0;
    }

    /**
     * Takes the same provider branch as the key generator, so the hash and the keys come from one
     * provider when one is set.
     */
    protected JceHash createHash() throws Exception {
        if (provider instanceof String)
            return JceHash.hashFor(HASH_ALGORITHM, (String)provider);
        else if (provider instanceof Provider)
            return JceHash.hashFor(HASH_ALGORITHM, (Provider)provider);
        else
            return JceHash.hashFor(HASH_ALGORITHM, (String)null);
    }

    /**
     * Computes remoteKey to the power localKey modulo the stored p and returns its mpint encoding,
     * ready to append to the exchange hash. Remote 8 and local 6 with p = 23 give 13.
     */
    protected byte[] computeSharedSecret(BigInteger localKey, BigInteger remoteKey) throws Exception {
        BigInteger sharedSecret = remoteKey.modPow(localKey, p);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        MpintCodec.writeValue(sharedSecret, buffer);
        return buffer.toByteArray();
    }

    /**
     * Writes the hash inputs in the fixed order both peers use; reordering any write yields a
     * different exchange hash.
     */
    protected byte[] exchangeHashFor(Hash hash, IdentificationString clientIdentificationString, IdentificationString serverIdentificationString, SshMsgKexInit clientKexInitMessage, SshMsgKexInit serverKexInitMessage, byte[] hostKeyBlob, BigInteger e, BigInteger f, byte[] sharedSecret) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        StringCodec.writeValue(clientIdentificationString.rawData, buffer);
        StringCodec.writeValue(serverIdentificationString.rawData, buffer);
        StringCodec.writeValue(clientKexInitMessage.rawData, buffer);
        StringCodec.writeValue(serverKexInitMessage.rawData, buffer);
        StringCodec.writeValue(hostKeyBlob, buffer);
        MpintCodec.writeValue(e, buffer);
        MpintCodec.writeValue(f, buffer);
        // Appended without further encoding, since computeSharedSecret already produced mpint
        // bytes.
        buffer.write(sharedSecret);
        // reset clears a reused Hash first, and only the written bytes up to position() are
        // digested.
        return hash.reset().update(buffer.buffer(), 0, buffer.position()).compute();
    }

    /**
     * Creates a new public key codec for the configured provider on each call and returns the
     * encoded host key.
     */
    protected byte[] hostKeyBlobFor(PublicKey hostKey) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataCodec<java.security.PublicKey> publicKeyCodec;
        if (provider instanceof String)
            publicKeyCodec = PublicKeys.init(new PublicKeyCodec(), (String)provider);
        else if (provider instanceof Provider)
            publicKeyCodec = PublicKeys.init(new PublicKeyCodec(), (Provider)provider);
        else
            publicKeyCodec = PublicKeys.init(new PublicKeyCodec(), (String)null);
        publicKeyCodec.write(hostKey, buffer);
        return buffer.toByteArray();
    }

}
