/*
 * Supplies the shared steps of a Diffie-Hellman key exchange in which the group arrives with each
 * exchange, so every helper takes p, and where needed g, as arguments instead of fields. A
 * subclass draws its key pair with generateKeyPair and turns the peer's public value into the
 * encoded shared secret with computeSharedSecret. It encodes the host key with hostKeyBlobFor,
 * then feeds all of these to exchangeHashFor with a Hash from createHash. The provider field
 * steers each lookup: a String or Provider selects that provider, and anything else falls back to
 * the default lookup.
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
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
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

public abstract class DiffieHellmanGroupKeyExchange {

    protected static final String KEY_ALGORITHM = "DH";
    /**
     * Bounds the retry loop in generateKeyPair; after this many rejected candidates the method
     * throws instead of looping forever.
     */
    protected static final int MAX_KEY_GENERATION_ATTEMPTS = 100;

    protected final MessageCodec.Factory codecFactory;
    protected final String hashAlgorithm;
    /**
     * A provider name, a Provider instance, or anything else including null; every lookup below
     * treats the last case as the default.
     */
    protected final Object provider;

    public DiffieHellmanGroupKeyExchange(MessageCodec.Factory codecFactory, String hashAlgorithm, Object provider) {
        Parameters.assertNotNull(codecFactory);
        this.codecFactory = codecFactory;
        Parameters.assertNotNull(hashAlgorithm);
        this.hashAlgorithm = hashAlgorithm;
        this.provider = provider;
    }

    public String toString() {
        return "DiffieHellmanGroupKeyExchange {" +
            "hashAlgorithm='" + hashAlgorithm + '\'' +
            ", provider='" + provider + '\'' +
            '}';
    }

    /**
     * Sets up a generator for the given group and draws pairs until the public value passes
     * publicKeyValid. With p = 23, a candidate whose public value is 1 or 22 is thrown away and
     * another is drawn.
     */
    protected KeyPair generateKeyPair(BigInteger p, BigInteger g) throws Exception {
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
            if (publicKeyValid(e, p))
                return candidate;
        }
        throw new Exception("Error generation valid DH key pair.");
    }

    // A public value is accepted only when 1 < value < p - 1.
    protected boolean publicKeyValid(BigInteger value, BigInteger p) {
        return value.compareTo(BigInteger.ONE) > 0 && value.compareTo(p.subtract(BigInteger.ONE)) < 0;
    }

    protected JceHash createHash() throws Exception {
        if (provider instanceof String)
            return JceHash.hashFor(hashAlgorithm, (String)provider);
        else if (provider instanceof Provider)
            return JceHash.hashFor(hashAlgorithm, (Provider)provider);
        else
            return JceHash.hashFor(hashAlgorithm, (String)null);
    }

    /**
     * Raises the peer's public value to localKey modulo p and returns the result already encoded
     * as an mpint. For example, remote 8 and local 6 with p = 23 give 13. The bytes can be
     * appended as they are to the exchange hash input.
     */
    protected byte[] computeSharedSecret(BigInteger localKey, BigInteger remoteKey, BigInteger p) throws Exception {
        BigInteger sharedSecret = remoteKey.modPow(localKey, p);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        MpintCodec.writeValue(sharedSecret, buffer);
        return buffer.toByteArray();
    }

    /**
     * Serialises the exchange hash inputs in a fixed order and digests them. Both sides must write
     * the same fields in the same order, so moving any write changes the resulting hash.
     */
    protected byte[] exchangeHashFor(Hash hash, IdentificationString clientIdentificationString, IdentificationString serverIdentificationString, SshMsgKexInit clientKexInitMessage, SshMsgKexInit serverKexInitMessage, byte[] hostKeyBlob, Integer min, Integer n, Integer max, BigInteger p, BigInteger g, BigInteger e, BigInteger f, byte[] sharedSecret) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        StringCodec.writeValue(clientIdentificationString.rawData, buffer);
        StringCodec.writeValue(serverIdentificationString.rawData, buffer);
        StringCodec.writeValue(clientKexInitMessage.rawData, buffer);
        StringCodec.writeValue(serverKexInitMessage.rawData, buffer);
        StringCodec.writeValue(hostKeyBlob, buffer);
        // min and max are absent for the old-style group request
        if (min != null)
            Uint32Codec.writeValue(min, buffer);
        Uint32Codec.writeValue(n, buffer);
        if (max != null)
            Uint32Codec.writeValue(max, buffer);
        MpintCodec.writeValue(p, buffer);
        MpintCodec.writeValue(g, buffer);
        MpintCodec.writeValue(e, buffer);
        MpintCodec.writeValue(f, buffer);
        // The shared secret is written raw because computeSharedSecret has already encoded it.
        buffer.write(sharedSecret);
        // reset discards any earlier state in a reused Hash, and only the bytes up to position()
        // are hashed rather than the whole backing array.
        return hash.reset().update(buffer.buffer(), 0, buffer.position()).compute();
    }

    /**
     * Builds a fresh public key codec for the configured provider on every call and returns the
     * host key's wire encoding.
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
