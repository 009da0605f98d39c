/*
 * Converts DSA public keys to and from their wire body: four mpints p, q, g and y, read and
 * written in that order. Reading builds the key through a JCA KeyFactory from the provider given
 * at creation. Writing takes the values from the key's own parameters.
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
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPublicKeySpec;

public class DsaPublicKeyCodec implements DataCodec<PublicKey> {

    private static final String ALGORITHM = "DSA";

    /**
     * Holds either a provider name (String) or a Provider object. read chooses the KeyFactory
     * lookup by which one it is and falls back to the default lookup for anything else, null
     * included.
     */
    private final Object provider;

    public static DsaPublicKeyCodec codecFor(String provider) {
        return new DsaPublicKeyCodec(provider);
    }

    public static DsaPublicKeyCodec codecFor(Provider provider) {
        return new DsaPublicKeyCodec(provider);
    }

    private DsaPublicKeyCodec(Object provider) {
        this.provider = provider;
    }

    @Override
    public PublicKey read(InputStream in) throws IOException {
        BigInteger p = MpintCodec.readValue(in);
        BigInteger q = MpintCodec.readValue(in);
        BigInteger g = MpintCodec.readValue(in);
        BigInteger y = MpintCodec.readValue(in);

        try {
            // DSAPublicKeySpec takes y first and then p, q, g, which differs from the wire order.
            DSAPublicKeySpec keySpec = new DSAPublicKeySpec(y, p, q, g);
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
        // Requires a DSAPublicKey; any other key fails on this cast.
        DSAPublicKey publicKey = (DSAPublicKey) value;
        DSAParams spec = publicKey.getParams();
        MpintCodec.writeValue(spec.getP(), out);
        MpintCodec.writeValue(spec.getQ(), out);
        MpintCodec.writeValue(spec.getG(), out);
        MpintCodec.writeValue(publicKey.getY(), out);
    }
}
