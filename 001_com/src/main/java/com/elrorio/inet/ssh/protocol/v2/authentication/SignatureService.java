/*
 * Builds the byte sequence that an SSH public key authentication signature covers, and either
 * signs it with a private key or checks a given signature against a public key. Signing and
 * checking both go through signatureDataFor, so both sides produce identical bytes for the same
 * session id, user, service, algorithm name and key. The factory methods pair a public key codec
 * with a SHA-1 signer from the chosen security provider.
 */
package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.ComponentSigner;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeyCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.PublicKeys;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.Signer;
import com.elrorio.inet.ssh.protocol.v2.marshaling.keys.Signers;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.KeyType;
import com.elrorio.inet.ssh.protocol.v2.messages.Signature;
import com.elrorio.util.Parameters;
import com.elrorio.util.crypto.CryptoServicesProvider;
import com.elrorio.util.io.ByteArrayOutputStream;
import com.elrorio.util.io.DataCodec;
import com.elrorio.util.io.primitive.BooleanCodec;

import java.security.KeyPair;
import java.security.Provider;
import java.security.PublicKey;

@SuppressWarnings("WeakerAccess")
public class SignatureService {

    public static SignatureService defaultService() {
        // Delegates to whichever overload matches the value that CryptoServicesProvider.instance()
        // returns.
        return defaultService(CryptoServicesProvider.instance());
    }

    /**
     * Takes the provider by name; the next overload builds the same pair from a Provider object.
     */
    public static SignatureService defaultService(String provider) {
        return new SignatureService(
                PublicKeys.init(new PublicKeyCodec(), provider),
                Signers.initSha1(new ComponentSigner(), provider)
        );
    }

    public static SignatureService defaultService(Provider provider) {
        return new SignatureService(
                PublicKeys.init(new PublicKeyCodec(), provider),
                Signers.initSha1(new ComponentSigner(), provider)
        );
    }

    private final DataCodec<PublicKey> publicKeyCodec;
    private final Signer signer;

    public SignatureService(DataCodec<PublicKey> publicKeyCodec, Signer signer) {
        Parameters.assertNotNull(publicKeyCodec);
        this.publicKeyCodec = publicKeyCodec;
        Parameters.assertNotNull(signer);
        this.signer = signer;
    }

    /**
     * The algorithm name is derived from the key pair here, whereas assertSignatureValid takes it
     * as a parameter so that it checks against whatever name the request carried.
     */
    public Signature signatureFor(byte[] sessionId, String username, String serviceName, KeyPair keys) throws Exception {
        byte[] data = signatureDataFor(sessionId, username, serviceName, KeyType.nameOf(keys.getPublic().getAlgorithm()), keys.getPublic());
        return signer.sign(data, keys.getPrivate());
    }

    public void assertSignatureValid(Signature signature, byte[] sessionId, String username, String serviceName, String publicKeyAlgorithm, PublicKey publicKey) throws Exception {
        byte[] data = signatureDataFor(sessionId, username, serviceName, publicKeyAlgorithm, publicKey);
        signer.assertSignatureValid(data, publicKey, signature);
    }

    /**
     * The field order follows the SSH publickey signature layout: session id, byte 50, user name,
     * service name, the method "publickey", TRUE, algorithm name and key blob. Changing the order
     * or any encoding makes the signatures incompatible with the other side. The user name is
     * written as UTF-8, while the service, method and algorithm names are written as US-ASCII.
     */
    private byte[] signatureDataFor(byte[] sessionId, String username, String serviceName, String publicKeyAlgorithm, PublicKey publicKey) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        StringCodec.writeValue(sessionId, buffer);
        // 50 = SSH_MSG_USERAUTH_REQUEST
        buffer.write(50);
        StringCodec.writeUtf8Value(username, buffer);
        StringCodec.writeUsAsciiValue(serviceName, buffer);
        StringCodec.writeUsAsciiValue("publickey", buffer);
        // TRUE marks the signed form of the request, matching the signed request that the client
        // sends.
        BooleanCodec.writeValue(true, buffer);
        StringCodec.writeUsAsciiValue(publicKeyAlgorithm, buffer);
        // The key is first encoded into its own buffer, so that it can be written as one string
        // carrying its own length.
        StringCodec.writeValue(publicKeyBlob(publicKey), buffer);
        return buffer.toByteArray();
    }

    /**
     * This method is protected, so a subclass can change how the key blob is encoded without
     * touching the rest of the layout.
     */
    protected byte[] publicKeyBlob(PublicKey key) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        publicKeyCodec.write(key, buffer);
        return buffer.toByteArray();
    }

}
