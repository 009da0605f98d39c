/*
 * Maps SSH MAC names to Entry records and builds keyed JceMac instances on demand for each
 * direction. Entries live in a LinkedHashMap keyed by name, so macs() lists names in
 * first-insertion order, and a later entry with the same name replaces the earlier one in place.
 * Each direction method looks up the entry, throwing IllegalArgumentException for an unknown name.
 * The entry then pulls an integrity key of keyLength bytes from the KeyFactory and hands it, with
 * its stored provider, to JceMac.macFor.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import com.elrorio.util.Parameters;

import java.security.Provider;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JceMacFactory implements MacFactory {

    private final Map<String, Entry> entries;

    public JceMacFactory(Entry... entries) {
        this.entries = new LinkedHashMap<>();
        set(entries);
    }

    /**
     * Returns this so that calls can be chained; a null element in entries fails at entry.name.
     */
    public JceMacFactory set(Entry... entries) {
        for (Entry entry : entries)
            this.entries.put(entry.name, entry);
        return this;
    }

    /**
     * Returns a copy, so callers can change the list without touching the factory.
     */
    public List<String> macs() {
        return new ArrayList<>(entries.keySet());
    }

    public Mac clientToServerMacFor(String name, KeyFactory keyFactory) throws OperationException {
        Entry entry = entryFor(name);
        return entry.clientToServer(keyFactory);
    }

    public Mac serverToClientMacFor(String name, KeyFactory keyFactory) throws OperationException {
        Entry entry = entryFor(name);
        return entry.serverToClient(keyFactory);
    }

    public String toString() {
        return "JceMacFactory {entries=" + entries + '}';
    }

    private Entry entryFor(String name) {
        Entry result = entries.get(name);
        if (result == null)
            throw new IllegalArgumentException("Unsupported algorithm: " + name);
        return result;
    }

    public static class Entry {

        public final String name;
        public final String algorithm;
        public final Object provider;
        public final int digestLength;
        public final int keyLength;

        public static Entry entryFor(String name, String algorithm, String provider, int digestLength, int keyLength) {
            return new Entry(name, algorithm, provider, digestLength, keyLength);
        }

        public static Entry entryFor(String name, String algorithm, Provider provider, int digestLength, int keyLength) {
            return new Entry(name, algorithm, provider, digestLength, keyLength);
        }

        /**
         * Both lengths must be positive. digestLength (bytes of output) and keyLength (bytes of
         * key) are kept separately, so a truncated MAC can still take a full-length key.
         */
        protected Entry(String name, String algorithm, Object provider, int digestLength, int keyLength) {
            Parameters.assertNotNull(name);
            this.name = name;
            Parameters.assertNotNull(algorithm);
            this.algorithm = algorithm;
            this.provider = provider;
            Parameters.assertGreater(digestLength, 0L, "Bad digest length.");
            this.digestLength = digestLength;
            Parameters.assertGreater(keyLength, 0L, "Bad key length.");
            this.keyLength = keyLength;
        }

        /**
         * Any failure from the key factory or from MAC setup, including an OperationException from
         * JceMac, is rethrown wrapped in a new OperationException.
         */
        public Mac clientToServer(KeyFactory keyFactory) throws OperationException {
            try {
                byte[] keyData = keyFactory.integrityKeyClientToServer(keyLength);
                return macFor(keyData);
            } catch (Exception e) {
                throw new OperationException(e);
            }
        }

        public Mac serverToClient(KeyFactory keyFactory) throws OperationException {
            try {
                byte[] keyData = keyFactory.integrityKeyServerToClient(keyLength);
                return macFor(keyData);
            } catch (Exception e) {
                throw new OperationException(e);
            }
        }

        public String toString() {
            return "Entry {" +
                "name='" + name + '\'' +
                ", algorithm='" + algorithm + '\'' +
                ", provider='" + provider + '\'' +
                ", digestLength=" + digestLength +
                ", keyLength=" + keyLength + '}';
        }

        /**
         * The lengths of 1 only satisfy the positive checks; both directions return Mac.NULL
         * without reading a key.
         */
        public static final Entry NONE = new Entry("none", "", null, 1, 1) {
            public Mac clientToServer(KeyFactory keyFactory) {
                return Mac.NULL;
            }

            public Mac serverToClient(KeyFactory keyFactory) {
                return Mac.NULL;
            }
        };

        /**
         * Chooses by the runtime type of provider: a name, a Provider object, or otherwise the
         * default lookup. The (String) cast on null picks one of the two overloaded macFor
         * methods, a call that would otherwise be ambiguous.
         */
        private Mac macFor(byte[] keyData) throws Exception {
            return provider instanceof String ?
                JceMac.macFor(algorithm, (String)provider, keyData, digestLength) :
                provider instanceof Provider ?
                    JceMac.macFor(algorithm, (Provider) provider, keyData, digestLength) :
                    JceMac.macFor(algorithm, (String)null, keyData, digestLength);
        }
    }

}
