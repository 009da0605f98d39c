package com.elrorio.inet.ssh.protocol.v2.transport.keyexchange;

import com.elrorio.util.Parameters;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ComponentClientKeyExchangeFactory implements ClientKeyExchangeFactory {

    /**
     * Insertion order is kept, so keyExchanges() lists names in the order they were first added.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();

    public ComponentClientKeyExchangeFactory(Entry... entries) {
        set(entries);
    }

    public ComponentClientKeyExchangeFactory set(Entry... entries) {
        for (Entry entry : entries)
            this.entries.put(entry.name, entry);

        return this;
    }

    public List<String> keyExchanges() {
        return new ArrayList<String>(entries.keySet());
    }

    public ClientKeyExchange keyExchangeFor(String name) {
        Entry entry = entries.get(name);
        if (entry == null)
            throw new IllegalArgumentException("Unsupported algorithm: " + name);

        return entry.keyExchange;
    }

    @Override
    public String toString() {
        return "ComponentClientKeyExchangeFactory {" +
            "entries=" + entries +
            '}';
    }

    public static class Entry {

        public final String name;
        public final ClientKeyExchange keyExchange;

        public Entry(String name, ClientKeyExchange keyExchange) {
            Parameters.assertNotNull(name);
            this.name = name;
            Parameters.assertNotNull(keyExchange);
            this.keyExchange = keyExchange;
        }

        @Override
        public String toString() {
            return "Entry {" +
                "name='" + name + '\'' +
                ", keyExchange=" + keyExchange +
                '}';
        }
    }
}
