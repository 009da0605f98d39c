/*
 * Sends signing and signature checking to a delegate Signer chosen by the key's algorithm name.
 * Entries are stored under the upper-cased algorithm, and lookups upper-case the key's algorithm
 * too, so "rsa" and "RSA" reach the same delegate.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import com.elrorio.inet.ssh.protocol.v2.messages.Signature;
import com.elrorio.util.Parameters;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

public class ComponentSigner implements Signer {

    private final Map<String, Entry> entries;

    public ComponentSigner(Entry... entries) {
        this.entries = new HashMap<String, Entry>();
        this.set(entries);
    }

    /**
     * Adds to the existing entries. A later entry with the same algorithm, in any case, replaces
     * the earlier one, and this is returned for chaining.
     */
    public ComponentSigner set(Entry... entries) {
        for (Entry entry : entries) {
            this.entries.put(entry.algorithm.toUpperCase(), entry);
        }
        return this;
    }

    @Override
    public Signature sign(byte[] data, PrivateKey key) throws Exception {
        // Fails with IllegalArgumentException, before any signing, when no entry matches the key's
        // algorithm.
        Entry entry = this.entryFor(key.getAlgorithm());
        return entry.signer.sign(data, key);
    }

    @Override
    public void assertSignatureValid(byte[] data, PublicKey key, Signature signature) throws Exception {
        Entry entry = this.entryFor(key.getAlgorithm());
        entry.signer.assertSignatureValid(data, key, signature);
    }

    @Override
    public String toString() {
        return "ComponentSigner {" +
                "entries=" + entries +
                '}';
    }

    /**
     * Shared by sign and assertSignatureValid so both pick the delegate the same way.
     */
    private Entry entryFor(String algorithm) {
        Entry entry = entries.get(algorithm.toUpperCase());
        if (entry == null) {
            throw new IllegalArgumentException("Unsupported algorithm: " + algorithm);
        }
        return entry;
    }

    /**
     * Pairs an algorithm name with its delegate. Both are checked non-null at construction.
     */
    public static class Entry {

        public final String algorithm;
        public final Signer signer;

        public Entry(String algorithm, Signer signer) {
            Parameters.assertNotNull(algorithm);
            this.algorithm = algorithm;
            Parameters.assertNotNull(signer);
            this.signer = signer;
        }

        @Override
        public String toString() {
            return "Entry {" +
                    "algorithm='" + algorithm + '\'' +
                    ", signer=" + signer +
                    '}';
        }
    }
}
