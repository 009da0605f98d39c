/*
 * Converts RSA public keys to and from their wire body: two mpints, the public exponent e and then
 * the modulus n. Reading builds the key with a JCA KeyFactory from the provider given at creation.
 * That provider is a name or a Provider object; anything else falls back to the default lookup.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.MpintCodec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

public class RsaPublicKeyCodec implements DataCodec<PublicKey> {

    private static final String ALGORITHM = "RSA";

    private final Object provider;

    public static RsaPublicKeyCodec codecFor(String provider) {
        return new RsaPublicKeyCodec(provider);
    }

    public static RsaPublicKeyCodec codecFor(Provider provider) {
        return new RsaPublicKeyCodec(provider);
    }

    private RsaPublicKeyCodec(Object provider) {
        this.provider = provider;
    }

    @Override
    public PublicKey read(InputStream in) throws IOException {
        BigInteger e = MpintCodec.readValue(in);
        BigInteger n = MpintCodec.readValue(in);

        try {
            // RSAPublicKeySpec takes the modulus first, the reverse of the wire order.
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(n, e);
            KeyFactory keyFactory = provider instanceof String
                    ? KeyFactory.getInstance(ALGORITHM, (String) provider)
                    : provider instanceof Provider
                    ? KeyFactory.getInstance(ALGORITHM, (Provider) provider)
                    : KeyFactory.getInstance(ALGORITHM);
            return keyFactory.generatePublic(keySpec);
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public void write(PublicKey value, OutputStream out) throws IOException {
        // Requires an RSAPublicKey; other keys fail on this cast.
        RSAPublicKey publicKey = (RSAPublicKey) value;
        MpintCodec.writeValue(publicKey.getPublicExponent(), out);
        MpintCodec.writeValue(publicKey.getModulus(), out);
    }
}
