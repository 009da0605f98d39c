/*
 * Signs and verifies with DSA through the JCA Signature service, whose name is built from a hash
 * name, e.g. "SHA1" gives "SHA1withDSA". Each call gets a new Signature object from the provider
 * given at creation, so an instance keeps no per-operation state. Signatures are carried as
 * DsaSignature holding the provider's encoded bytes as produced.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import com.elrorio.inet.ssh.protocol.v2.messages.DsaSignature;
import com.elrorio.inet.ssh.protocol.v2.messages.Signature;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;

public class JceDsaSigner implements Signer {

    private static final String ALGORITHM_TEMPLATE = "%swithDSA";

    private final String algorithm;
    /**
     * Holds a provider name (String) or a Provider object. Any other value, including null, makes
     * signature() use the default lookup.
     */
    private final Object provider;

    public static JceDsaSigner signerFor(String hashAlgorithm, String provider) {
        return new JceDsaSigner(hashAlgorithm, provider);
    }

    public static JceDsaSigner signerFor(String hashAlgorithm, Provider provider) {
        return new JceDsaSigner(hashAlgorithm, provider);
    }

    private JceDsaSigner(String hashAlgorithm, Object provider) {
        this.algorithm = String.format(ALGORITHM_TEMPLATE, hashAlgorithm);
        this.provider = provider;
    }

    @Override
    public Signature sign(byte[] data, PrivateKey key) throws Exception {
        java.security.Signature signature = signature();
        signature.initSign(key);
        signature.update(data);
        byte[] blob = signature.sign();
        return new DsaSignature(blob);
    }

    @Override
    public void assertSignatureValid(byte[] data, PublicKey key, Signature signatureData) throws Exception {
        java.security.Signature signature = signature();
        signature.initVerify(key);
        signature.update(data);
        // A false result becomes InvalidSignatureException, so a normal return means the signature
        // matched.
        if (!signature.verify(((DsaSignature) signatureData).blob)) {
            throw new InvalidSignatureException();
        }
    }

    @Override
    public String toString() {
        return "JceDsaSigner {" +
                "algorithm='" + algorithm + '\'' +
                '}';
    }

    /**
     * Lookup failures, such as an unknown algorithm name, surface as exceptions from sign or
     * assertSignatureValid.
     */
    private java.security.Signature signature() throws Exception {
        return provider instanceof String
                ? java.security.Signature.getInstance(algorithm, (String) provider)
                : provider instanceof Provider
                    ? java.security.Signature.getInstance(algorithm, (Provider) provider)
                    : java.security.Signature.getInstance(algorithm);
    }
}
