/*
 * Handles the three-byte header shared by command requests (version, command code, reserved byte)
 * and hands the rest of the message to a per-command codec. Entries given to the constructor or to
 * set map each code to a codec for reading and each message class to the same entry for writing.
 * On read, the sub-codec starts right after the reserved byte; on write, the header goes out
 * before the sub-codec runs.
 */
package com.elrorio.inet.proxy.socks.protocol.v5.marshaling;

import com.elrorio.inet.proxy.socks.protocol.v5.messages.CommandRequest;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.io.DataCodec;
import com.elrorio.util.io.primitive.ByteCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class CommandRequestCodec extends BaseCodec {
    private static final int RESERVED_FIELD_VALUE = 0;

    /**
     * Keyed by command code; a later entry with the same code replaces the earlier one.
     */
    private final Map<Integer, Entry> readingEntries;
    /**
     * Keyed by the exact runtime class, so a subclass of a registered class is not found.
     */
    private final Map<Class, Entry> writingEntries;

    public CommandRequestCodec(Entry... entries) {
        readingEntries = new HashMap<Integer, Entry>();
        writingEntries = new HashMap<Class, Entry>();
        set(entries);
    }

    /**
     * Returns this for chaining. Code and class are mapped separately, so registering an old code
     * again with a new class leaves the old class still writable under that code.
     */
    public CommandRequestCodec set(Entry... entries) {
        for (Entry entry : entries) {
            readingEntries.put(entry.code, entry);
            writingEntries.put(entry.messageClass, entry);
        }
        return this;
    }

    @Override
    public Message read(InputStream in) throws IOException {
        int version = ByteCodec.readValue(in) & 0xFF;
        assertVersionSupported(version);
        int code = ByteCodec.readValue(in) & 0xFF;
        // The reserved byte must still be consumed so the sub-codec starts at the address.
        int reserved = ByteCodec.readValue(in) & 0xFF; // not used
        // An unknown code throws IOException after all three header bytes are consumed.
        Entry entry = entryFor(code);
        return entry.codec.read(in);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        CommandRequest message = (CommandRequest) value;
        ByteCodec.writeValue((byte) VERSION, out);
        // An unregistered class throws IllegalArgumentException after the version byte has already
        // been written.
        Entry entry = entryFor(message);
        ByteCodec.writeValue((byte) entry.code, out);
        ByteCodec.writeValue((byte) RESERVED_FIELD_VALUE, out);
        // With an entry (1, ConnectRequest.class, a ConnectRequestCodec), a ConnectRequest is
        // written as 5, 1, 0, then its address and port.
        entry.codec.write(message, out);
    }

    private Entry entryFor(int code) throws IOException {
        Entry entry = readingEntries.get(code);
        if (entry == null) {
            throw new IOException("Unsupported command type: " + code);
        }
        return entry;
    }

    private Entry entryFor(CommandRequest message) {
        Entry entry = writingEntries.get(message.getClass());
        if (entry == null) {
            throw new IllegalArgumentException("Unsupported message: " + message.getClass());
        }
        return entry;
    }

    /**
     * Binds one command code, message class and body codec. The class and codec are checked with
     * Parameters. The code is not range-checked and is written as a single byte.
     */
    public static class Entry {
        public final int code;
        public final Class messageClass;
        public final DataCodec<Message> codec;

        public Entry(int code, Class messageClass, DataCodec<Message> codec) {
            this.code = code;
            Parameters.assertNotNull(messageClass);
            this.messageClass = messageClass;
            Parameters.assertNotNull(codec);
            this.codec = codec;
        }

        @Override
        public String toString() {
            return "Entry {" +
                    "code=" + code +
                    ", messageClass=" + messageClass +
                    ", codec=" + codec +
                    '}';
        }
    }
}
