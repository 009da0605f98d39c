/*
 * Reads and writes public keys as a format identifier string followed by a key body handled by a
 * codec for that key type. Each Entry is registered in two maps: readingEntries is keyed by the
 * identifier found on the wire, and writingEntries by the key's algorithm name. read picks the
 * codec from the identifier it has just read. write picks it from the key and writes the
 * identifier first, giving the layout read expects.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.KeyType;
import com.elrorio.util.Parameters;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

public class PublicKeyCodec implements DataCodec<PublicKey> {

    private final Map<String, Entry> readingEntries;
    private final Map<String, Entry> writingEntries;

    public PublicKeyCodec(Entry... entries) {
        this.readingEntries = new HashMap<>();
        this.writingEntries = new HashMap<>();
        this.set(entries);
    }

    /**
     * A later entry with the same identifier or algorithm replaces the earlier one, in each map
     * separately. Returns this for chaining.
     */
    public PublicKeyCodec set(Entry... entries) {
        for (Entry entry : entries) {
            this.readingEntries.put(entry.formatIdentifier, entry);
            this.writingEntries.put(entry.keyAlgorithm, entry);
        }
        return this;
    }

    @Override
    public PublicKey read(InputStream in) throws IOException {
        String formatIdentifier = StringCodec.readUsAsciiValue(in);
        Entry entry = entryFor(formatIdentifier);
        // The chosen codec reads the rest of the key body from the same stream.
        return entry.codec.read(in);
    }

    @Override
    public void write(PublicKey value, OutputStream out) throws IOException {
        Entry entry = entryFor(value);
        StringCodec.writeUsAsciiValue(entry.formatIdentifier, out);
        entry.codec.write(value, out);
    }

    @Override
    public String toString() {
        return "PublicKeyCodec {" +
                "readingEntries=" + readingEntries +
                ", writingEntries=" + writingEntries +
                '}';
    }

    /**
     * Identifiers match exactly, case included. An unknown identifier fails the read with
     * IOException.
     */
    private Entry entryFor(String formatIdentifier) throws IOException {
        Entry entry = readingEntries.get(formatIdentifier);
        if (entry == null) {
            throw new IOException("Unsupported signature format identifier: " + formatIdentifier);
        }
        return entry;
    }

    private Entry entryFor(PublicKey value) {
        // The key's algorithm is upper-cased here, but keyAlgorithm is stored as given, so an
        // entry is found only if its keyAlgorithm was registered in upper case. If there is no
        // match, an IllegalArgumentException names the key's class.
        Entry entry = writingEntries.get(value.getAlgorithm().toUpperCase());
        if (entry == null) {
            throw new IllegalArgumentException("Unsupported signature type: " + value.getClass());
        }
        return entry;
    }

    public static class Entry {

        public final String formatIdentifier;
        public final String keyAlgorithm;
        public final DataCodec<PublicKey> codec;

        public Entry(String formatIdentifier, String keyAlgorithm, DataCodec<PublicKey> codec) {
            Parameters.assertNotNull(formatIdentifier);
            this.formatIdentifier = formatIdentifier;
            Parameters.assertNotNull(keyAlgorithm);
            this.keyAlgorithm = keyAlgorithm;
            Parameters.assertNotNull(codec);
            this.codec = codec;
        }

        /**
         * Takes the identifier from keyType.name and the algorithm from keyType.algorithm.
         */
        public Entry(KeyType keyType, DataCodec<PublicKey> codec) {
            this(keyType.name, keyType.algorithm, codec);
        }

        @Override
        public String toString() {
            return "Entry {" +
                    "formatIdentifier='" + formatIdentifier + '\'' +
                    ", keyAlgorithm='" + keyAlgorithm + '\'' +
                    ", codec=" + codec +
                    '}';
        }
    }
}
