/*
 * Registers RSA and DSA public-key codecs in a given PublicKeyCodec, both built with the same
 * provider, and returns that codec for chaining.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import com.elrorio.inet.ssh.protocol.v2.messages.KeyType;
import com.elrorio.util.crypto.CryptoServicesProvider;

import java.security.Provider;

public class PublicKeys {

    public static PublicKeyCodec init(PublicKeyCodec codec) {
        // Uses the provider returned by CryptoServicesProvider.instance().
        return init(codec, CryptoServicesProvider.instance());
    }

    public static PublicKeyCodec init(PublicKeyCodec codec, String provider) {
        // These entries replace any already registered for the same identifiers or algorithms.
        codec.set(new PublicKeyCodec.Entry(KeyType.RSA, RsaPublicKeyCodec.codecFor(provider)));
        codec.set(new PublicKeyCodec.Entry(KeyType.DSA, DsaPublicKeyCodec.codecFor(provider)));
        return codec;
    }

    public static PublicKeyCodec init(PublicKeyCodec codec, Provider provider) {
        codec.set(new PublicKeyCodec.Entry(KeyType.RSA, RsaPublicKeyCodec.codecFor(provider)));
        codec.set(new PublicKeyCodec.Entry(KeyType.DSA, DsaPublicKeyCodec.codecFor(provider)));
        return codec;
    }

    private PublicKeys() {
    }

}
