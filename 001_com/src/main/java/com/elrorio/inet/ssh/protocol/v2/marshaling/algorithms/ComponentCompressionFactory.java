/*
 * Keeps a registry of compression entries keyed by algorithm name and hands out a Compression for
 * a given direction and mode. Entries live in insertion order, so compressions() lists names in
 * the order they were first registered. Registering a name again replaces its entry but keeps its
 * original position. Looking up an unknown name throws IllegalArgumentException rather than
 * OperationException.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import com.elrorio.util.Parameters;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ComponentCompressionFactory implements CompressionFactory {

    /**
     * This is a LinkedHashMap so that the iteration order, and therefore the order of
     * compressions(), follows registration.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();

    public ComponentCompressionFactory(Entry... entries) {
        set(entries);
    }

    public ComponentCompressionFactory set(Entry... entries) {
        for (Entry entry : entries)
            this.entries.put(entry.name, entry);

        return this;
    }

    /**
     * Returns a copy of the names, so changing the list doesn't affect the registry.
     */
    public List<String> compressions() {
        return new ArrayList<String>(entries.keySet());
    }

    public Compression clientToServerCompressionFor(String name, Mode mode) throws OperationException {
        Entry entry = entryFor(name);

        return entry.clientToServerCompressionFor(mode);
    }

    public Compression serverToClientCompressionFor(String name, Mode mode) throws OperationException {
        Entry entry = entryFor(name);

        return entry.serverToClientCompressionFor(mode);
    }

    @Override
    public String toString() {
        return "ComponentCompressionFactory {" +
            "entries=" + entries +
            '}';
    }

    private Entry entryFor(String name) {
        Entry entry = entries.get(name);
        if (entry == null)
            throw new IllegalArgumentException("Unsupported algorithm: " + name);

        return entry;
    }

    /**
     * Subclasses supply one Compression per direction for the requested mode. NONE returns
     * Compression.NULL for both directions, whatever the mode.
     */
    public static abstract class Entry {

        public final String name;

        public static final Entry NONE = new Entry("none") {
            public Compression clientToServerCompressionFor(Mode mode) {
                return Compression.NULL;
            }

            public Compression serverToClientCompressionFor(Mode mode) {
                return Compression.NULL;
            }
        };

        protected Entry(String name) {
            Parameters.assertNotNull(name);
            this.name = name;
        }

        public abstract Compression clientToServerCompressionFor(Mode mode);

        public abstract Compression serverToClientCompressionFor(Mode mode);

    }

}
