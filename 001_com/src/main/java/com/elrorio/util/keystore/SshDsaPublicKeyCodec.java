/*
 * Encodes a DSA public key as an SSH key blob and decodes such a blob back into a PublicKey; the
 * blob holds the name "ssh-dss" followed by p, q, g and y. The static methods do the work, and an
 * instance only carries the Provider that reading passes to KeyFactory, since writing needs none.
 * Any failure, including a key that is not DSA or a wrong name, leaves as the exception built by
 * ExceptionTools.ioException.
 */
package com.elrorio.util.keystore;

import com.elrorio.util.ExceptionTools;
import com.elrorio.util.crypto.CryptoServicesProvider;
import com.elrorio.util.io.DataCodec;
import com.elrorio.util.io.primitive.IntByteArrayCodec;
import com.elrorio.util.io.primitive.IntStringCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPublicKeySpec;

public class SshDsaPublicKeyCodec implements DataCodec<PublicKey> {

    public static void writeValue(final PublicKey value, final OutputStream out) throws IOException {
        try {
            final DSAPublicKey key = (DSAPublicKey) value;
            final DSAParams spec = key.getParams();
            IntStringCodec.writeBigEndianValue("ssh-dss", StandardCharsets.US_ASCII, out);
            // toByteArray gives two's complement, so a value with its top bit set gets a leading
            // zero byte. For example, 128 is written as 00 80, and new BigInteger on read turns
            // that back into 128 rather than -128.
            IntByteArrayCodec.writeBigEndianValue(spec.getP().toByteArray(), out);
            IntByteArrayCodec.writeBigEndianValue(spec.getQ().toByteArray(), out);
            IntByteArrayCodec.writeBigEndianValue(spec.getG().toByteArray(), out);
            IntByteArrayCodec.writeBigEndianValue(key.getY().toByteArray(), out);
        } catch (final Exception e) {
            throw ExceptionTools.ioException(e);
        }
    }

    public static PublicKey readValue(final InputStream in, final Provider provider) throws IOException {
        try {
            final String algorithm = IntStringCodec.readBigEndianValue(StandardCharsets.US_ASCII, in);
            // The name check comes before any number is read, so a blob of another key type stops
            // here; its IOException still goes through the catch below.
            assertSupported(algorithm);
            final BigInteger p = new BigInteger(IntByteArrayCodec.readBigEndianValue(in));
            final BigInteger q = new BigInteger(IntByteArrayCodec.readBigEndianValue(in));
            final BigInteger g = new BigInteger(IntByteArrayCodec.readBigEndianValue(in));
            final BigInteger y = new BigInteger(IntByteArrayCodec.readBigEndianValue(in));
            // DSAPublicKeySpec takes y first and then p, q and g, unlike the order on the wire.
            final DSAPublicKeySpec keySpec = new DSAPublicKeySpec(y, p, q, g);
            // A null provider means the default JCA lookup for DSA.
            final KeyFactory factory = (provider != null) ? KeyFactory.getInstance("DSA", provider) : KeyFactory.getInstance("DSA");
            return factory.generatePublic(keySpec);
        } catch (final Exception e) {
            throw ExceptionTools.ioException(e);
        }
    }

    private static void assertSupported(final String algorithm) throws IOException {
        if (!algorithm.equals("ssh-dss")) {
            throw new IOException("Unsupported algorithm: " + algorithm);
        }
    }
    
    public static SshDsaPublicKeyCodec defaultCodec() {
        return new SshDsaPublicKeyCodec(null);
    }
    
    public static SshDsaPublicKeyCodec bcCodec() {
        return new SshDsaPublicKeyCodec(CryptoServicesProvider.instance());
    }

    private final Provider provider;
    
    public SshDsaPublicKeyCodec(final Provider provider) {
        this.provider = provider;
    }

    @Override
    public void write(final PublicKey value, final OutputStream out) throws IOException {
        writeValue(value, out);
    }

    @Override
    public PublicKey read(final InputStream in) throws IOException {
        return readValue(in, provider);
    }
}
