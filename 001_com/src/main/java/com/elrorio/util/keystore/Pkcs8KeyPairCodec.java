/*
 * Decodes a DER PKCS#8 private key into a key pair by trying each algorithm in turn with a key
 * factory and rebuilding the public key from the private key's fields. Encoding writes only the
 * private key's encoded form. The static readValue and writeValue do the work. An instance only
 * holds an optional provider and delegates to them, so read uses that provider while write ignores
 * it. A null provider means the platform's default provider lookup.
 */
package com.elrorio.util.keystore;

import com.elrorio.util.ExceptionTools;
import com.elrorio.util.IOTools;
import com.elrorio.util.crypto.CryptoServicesProvider;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * Reads a key pair from a DER encoded PKCS#8 private key, deriving the public key from the
 * private one (RSA and DSA keys), and writes the private key of a pair in that form.
 */
public class Pkcs8KeyPairCodec implements DataCodec<KeyPair> {

    /**
     * The order in which readValue tries key factories; the first one that parses the bytes and
     * yields a public key wins.
     */
    private static final String[] ALGORITHMS = {"RSA", "DSA"};

    public static KeyPair readValue(InputStream in, Provider provider) throws IOException {
        // The stream is read into memory once so every algorithm attempt parses the same bytes.
        byte[] data = IOTools.readFully(in);
        for (String algorithm : ALGORITHMS) {
            try {
                // Any exception here moves on to the next algorithm, including a missing
                // algorithm, a parse failure or a failure in publicKeyOf; the causes are not kept,
                // so the final IOException has none.
                KeyFactory factory = provider != null ? KeyFactory.getInstance(algorithm, provider) : KeyFactory.getInstance(algorithm);
                PrivateKey privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(data));
                return new KeyPair(publicKeyOf(privateKey, factory), privateKey);
            } catch (Exception e) {
                // not a key of this algorithm - try the next one
            }
        }
        throw new IOException("Unsupported PKCS#8 key.");
    }

    public static void writeValue(KeyPair value, OutputStream out) throws IOException {
        try {
            // Only the private key is written, since reading rebuilds the public key; any failure,
            // such as a null pair or private key, is thrown as an IOException.
            out.write(new PKCS8EncodedKeySpec(value.getPrivate().getEncoded()).getEncoded());
        } catch (Throwable e) {
            throw ExceptionTools.ioException(e);
        }
    }

    private static PublicKey publicKeyOf(PrivateKey privateKey, KeyFactory factory) throws Exception {
        // Only a CRT key carries the public exponent, so a plain RSA private key falls through to
        // the IOException and readValue then tries DSA.
        if (privateKey instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey key = (RSAPrivateCrtKey) privateKey;
            return factory.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
        }
        if (privateKey instanceof DSAPrivateKey) {
            DSAPrivateKey key = (DSAPrivateKey) privateKey;
            DSAParams params = key.getParams();
            // The public value is y = g^x mod p; for example g=2, x=3, p=7 gives 8 mod 7 = 1.
            BigInteger y = params.getG().modPow(key.getX(), params.getP());
            return factory.generatePublic(new DSAPublicKeySpec(y, params.getP(), params.getQ(), params.getG()));
        }
        throw new IOException("Cannot derive the public key of " + privateKey.getAlgorithm() + ".");
    }

    public static Pkcs8KeyPairCodec defaultCodec() {
        return new Pkcs8KeyPairCodec(null);
    }

    public static Pkcs8KeyPairCodec bcCodec() {
        return new Pkcs8KeyPairCodec(CryptoServicesProvider.instance());
    }

    private final Provider provider;

    public Pkcs8KeyPairCodec(Provider provider) {
        this.provider = provider;
    }

    @Override
    public KeyPair read(InputStream in) throws IOException {
        return readValue(in, provider);
    }

    @Override
    public void write(KeyPair value, OutputStream out) throws IOException {
        writeValue(value, out);
    }
}
