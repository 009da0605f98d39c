/*
 * Carries the outcome of a key exchange: the hash, the encoded shared secret, the exchange hash
 * and the host key. asKeyFactory turns these into a KeyFactory once a session id is known.
 */
package com.elrorio.inet.ssh.protocol.v2.transport.keyexchange;

import com.elrorio.crypto.Hash;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.KeyFactory;
import com.elrorio.util.Parameters;

import java.security.PublicKey;
import java.util.Arrays;

public class KeyExchangeResult {

    public final Hash hash;
    public final byte[] sharedSecret;
    public final byte[] exchangeHash;
    public final PublicKey hostKey;

    public KeyExchangeResult(Hash hash, byte[] sharedSecret, byte[] exchangeHash, PublicKey hostKey) {
        Parameters.assertNotNull(hash);
        this.hash = hash;
        Parameters.assertNotNull(sharedSecret);
        this.sharedSecret = sharedSecret;
        Parameters.assertNotNull(exchangeHash);
        this.exchangeHash = exchangeHash;
        // hostKey is the only field not checked for null, so it may be absent.
        this.hostKey = hostKey;
    }

    /**
     * sessionId is passed through unchanged, together with the hash, shared secret and exchange
     * hash.
     */
    public KeyFactory asKeyFactory(byte[] sessionId) {
        return new KeyFactory(hash, sharedSecret, exchangeHash, sessionId);
    }

    /**
     * Prints only the secret's length, while the exchange hash is printed byte by byte.
     */
    public String toString() {
        return "KeyExchangeResult {" +
            "hash=" + hash +
            ", sharedSecret=[" + sharedSecret.length + " bytes]" +
            ", exchangeHash=" + Arrays.toString(exchangeHash) +
            ", hostKey=" + hostKey +
            '}';
    }

}
