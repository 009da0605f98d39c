/*
 * Derives SSH session keys of any requested length from a shared secret, an exchange hash and a
 * session id. Each public method picks one letter from A to F and calls keyFor. keyFor hashes the
 * secret, the exchange hash, that letter and the session id. The digest is then cut down, or
 * extended by repeated hashing, until it reaches the requested length. Every call reuses the one
 * Hash object after reset, so calls must not run concurrently.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import com.elrorio.crypto.Hash;
import com.elrorio.util.ArrayTools;
import com.elrorio.util.Parameters;
import com.elrorio.util.io.ByteArrayOutputStream;

import java.io.IOException;

public class KeyFactory {

    /**
     * Each key role gets its own letter, so the six derived keys differ even though all other hash
     * inputs are the same.
     */
    private static final byte A                     = 'A';
    private static final byte B                     = 'B';
    private static final byte C                     = 'C';
    private static final byte D                     = 'D';
    private static final byte E                     = 'E';
    private static final byte F                     = 'F';

    private final Hash hash;
    private final byte[] sharedSecret;
    private final byte[] exchangeHash;
    private final byte[] sessionId;

    public KeyFactory(Hash hash, byte[] sharedSecret, byte[] exchangeHash, byte[] sessionId) {
        Parameters.assertNotNull(hash);
        this.hash = hash;
        Parameters.assertNotNull(sharedSecret);
        this.sharedSecret = sharedSecret;
        Parameters.assertNotNull(exchangeHash);
        this.exchangeHash = exchangeHash;
        Parameters.assertNotNull(sessionId);
        this.sessionId = sessionId;
    }

    public byte[] ivClientToServer(int length) {
        return keyFor(A, length);
    }

    public byte[] ivServerToClient(int length) {
        return keyFor(B, length);
    }

    public byte[] encryptionKeyClientToServer(int length) {
        return keyFor(C, length);
    }

    public byte[] encryptionKeyServerToClient(int length) {
        return keyFor(D, length);
    }

    public byte[] integrityKeyClientToServer(int length) {
        return keyFor(E, length);
    }

    public byte[] integrityKeyServerToClient(int length) {
        return keyFor(F, length);
    }

    @Override
    public String toString() {
        // Prints only the array lengths, which keeps the secret bytes out of the string.
        return "KeyFactory {hash=" + hash + ", sharedSecret=<" + sharedSecret.length + " bytes>" +
            ", exchangeHash=<" + exchangeHash.length + " bytes>, sessionId=<" + sessionId.length + " bytes>}";
    }

    private byte[] keyFor(byte code, int length) {
        byte[] digest = hash.reset()
            .update(sharedSecret)
            .update(exchangeHash)
            .update(code)
            .update(sessionId)
            .compute();

        // A length of 0 takes the reduce branch and yields an empty array; a negative length fails
        // when the array is allocated.
        return digest.length == length ? digest :
            digest.length > length ? reduce(digest, length) : enlarge(digest, length);
    }

    private byte[] reduce(byte[] digest, int length) {
        return ArrayTools.copy(digest, new byte[length]);
    }

    private byte[] enlarge(byte[] digest, int length) {
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        try {
            key.write(digest);
            // Each new block hashes the secret, the exchange hash and all key bytes so far,
            // without the letter or session id. For example, a 20-byte SHA-1 digest asked for 32
            // bytes gains one block, giving 40 bytes, and the first 32 are returned.
            while (key.position() < length) {
                byte[] block = hash.reset()
                    .update(sharedSecret)
                    .update(exchangeHash)
                    .update(key.buffer(), 0, key.position())
                    .compute();
                key.write(block);
            }
            return ArrayTools.copy(key.buffer(), new byte[length]);
        }
        catch (IOException e) {
            throw new RuntimeException("Unexpected IO error while key enlarging.", e);
        }
    }
}
