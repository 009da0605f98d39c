/*
 * Signs and verifies with RSA through the JCA Signature service, whose name is built from a hash
 * name, e.g. "SHA256" gives "SHA256withRSA". Each call obtains a new Signature from the provider
 * given at creation. Before verifying, adjust left-pads a signature blob whose bit length is below
 * the key's modulus bit length.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import com.elrorio.inet.ssh.protocol.v2.messages.RsaSignature;
import com.elrorio.inet.ssh.protocol.v2.messages.Signature;
import com.elrorio.util.ArrayTools;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;

public class JceRsaSigner implements Signer {

    private static final String ALGORITHM_TEMPLATE = "%swithRSA";

    private final String algorithm;
    private final Object provider;

    public static JceRsaSigner signerFor(String hashAlgorithm, String provider) {
        return new JceRsaSigner(hashAlgorithm, provider);
    }

    public static JceRsaSigner signerFor(String hashAlgorithm, Provider provider) {
        return new JceRsaSigner(hashAlgorithm, provider);
    }

    private JceRsaSigner(String hashAlgorithm, Object provider) {
        this.algorithm = String.format(ALGORITHM_TEMPLATE, hashAlgorithm);
        this.provider = provider;
    }

    @Override
    public Signature sign(byte[] data, PrivateKey key) throws Exception {
        java.security.Signature signature = signature();
        signature.initSign(key);
        signature.update(data);
        byte[] blob = signature.sign();
        return new RsaSignature(blob);
    }

    @Override
    public void assertSignatureValid(byte[] data, PublicKey key, Signature signatureData) throws Exception {
        java.security.Signature signature = signature();
        signature.initVerify(key);
        signature.update(data);
        // Padding is applied only when verifying; signatures made by sign are wrapped exactly as
        // produced.
        byte[] signatureBlob = adjust(((RsaSignature) signatureData).blob, key);
        if (!signature.verify(signatureBlob)) {
            throw new InvalidSignatureException();
        }
    }

    /**
     * Pads with leading zero bytes for RSA keys only, and returns other keys' blobs and blobs
     * already long enough unchanged. A 2048-bit modulus and a 255-byte blob (2040 bits) give (2048
     * - 2040) / 8 = 1, so the blob is copied into a 256-byte array at offset 1. Integer division
     * rounds down, so a 2047-bit modulus with the same blob gives 0 padding bytes.
     */
    public byte[] adjust(byte[] signatureBlob, PublicKey key) {
        if (key instanceof RSAKey) {
            RSAKey rsaKey = (RSAKey) key;

            int modulusLength = rsaKey.getModulus().bitLength();
            int blobLength = signatureBlob.length * 8;
            if (blobLength < modulusLength) {
                int paddingBytes = (modulusLength - blobLength) / 8;
                byte[] paddedBlob = new byte[signatureBlob.length + paddingBytes];
                return ArrayTools.copy(signatureBlob, 0, paddedBlob, paddingBytes, signatureBlob.length);
            }
        }

        return signatureBlob;
    }

    @Override
    public String toString() {
        return "JceRsaSigner {" +
                "algorithm='" + algorithm + '\'' +
                '}';
    }

    /**
     * Chooses the lookup by the provider field's type: a name, a Provider object, or otherwise the
     * default.
     */
    private java.security.Signature signature() throws Exception {
        return provider instanceof String
                ? java.security.Signature.getInstance(algorithm, (String) provider)
                : provider instanceof Provider
                    ? java.security.Signature.getInstance(algorithm, (Provider) provider)
                    : java.security.Signature.getInstance(algorithm);
    }
}
