/*
 * Encodes an RSA public key as an SSH blob of "ssh-rsa", the public exponent and the modulus, and
 * decodes it again the same way as the DSA codec. Static methods hold the logic, and an instance
 * only keeps the Provider given to KeyFactory when reading. Every Throwable raised inside,
 * including a non-RSA key or an unknown name, is passed to ExceptionTools.ioException and its
 * result is thrown.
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
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

public class SshRsaPublicKeyCodec implements DataCodec<PublicKey> {

    public static void writeValue(final PublicKey value, final OutputStream out) throws IOException {
        try {
            final RSAPublicKey key = (RSAPublicKey) value;
            IntStringCodec.writeBigEndianValue("ssh-rsa", StandardCharsets.US_ASCII, out);
            // The exponent comes before the modulus on the wire. toByteArray adds a zero byte when
            // the top bit is set: 65537 is written as 01 00 01, but a modulus starting with bit 1
            // gains a leading 00 so it reads back positive.
            IntByteArrayCodec.writeBigEndianValue(key.getPublicExponent().toByteArray(), out);
            IntByteArrayCodec.writeBigEndianValue(key.getModulus().toByteArray(), out);
        } catch (final Throwable e) {
            throw ExceptionTools.ioException(e);
        }
    }

    public static PublicKey readValue(final InputStream in, final Provider provider) throws IOException {
        try {
            final String algorithm = IntStringCodec.readBigEndianValue(StandardCharsets.US_ASCII, in);
            // Rejects any name but "ssh-rsa" before reading the numbers.
            assertSupported(algorithm);
            final BigInteger exponent = new BigInteger(IntByteArrayCodec.readBigEndianValue(in));
            final BigInteger modulus = new BigInteger(IntByteArrayCodec.readBigEndianValue(in));
            // The spec constructor wants the modulus first, which is the reverse of the read
            // order.
            final RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
            // Without a provider, the default JCA lookup for RSA is used.
            final KeyFactory factory = (provider != null) ? KeyFactory.getInstance("RSA", provider) : KeyFactory.getInstance("RSA");
            return factory.generatePublic(keySpec);
        } catch (final Throwable e) {
            throw ExceptionTools.ioException(e);
        }
    }

    private static void assertSupported(final String algorithm) throws IOException {
        if (!algorithm.equals("ssh-rsa")) {
            throw new IOException("Unsupported algorithm: " + algorithm);
        }
    }
    
    public static SshRsaPublicKeyCodec defaultCodec() {
        return new SshRsaPublicKeyCodec(null);
    }
    
    public static SshRsaPublicKeyCodec bcCodec() {
        return new SshRsaPublicKeyCodec(CryptoServicesProvider.instance());
    }

    private final Provider provider;
    
    public SshRsaPublicKeyCodec(final Provider provider) {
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
