/*
 * Frames SOCKS4 requests. Each request starts with version byte 4 and a command code byte, and the
 * rest goes to a per-command codec. A table of entries maps codes to codecs for reading and
 * message classes to codecs for writing. Read dispatches on the code byte it finds; write
 * dispatches on the runtime class of the message.
 */
package com.elrorio.inet.proxy.socks.protocol.v4.marshaling;

import com.elrorio.inet.proxy.socks.protocol.v4.messages.CommandRequest;
import com.elrorio.inet.proxy.socks.protocol.v4.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.io.DataCodec;
import com.elrorio.util.io.primitive.ByteCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class CommandRequestCodec implements DataCodec<Message> {
    private static final int VERSION = 0x04;

    /**
     * Binds one command code to the message class it stands for and to the codec for the bytes
     * after the code.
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

        public String toString() {
            return "Entry {" +
                    "code=" + code +
                    ", messageClass=" + messageClass +
                    ", codec=" + codec +
                    '}';
        }
    }

    /**
     * These are two lookups over the same entries. A later entry with an equal code or class
     * replaces the earlier one in that map only, so the two maps can disagree.
     */
    private final Map<Integer, Entry> readingEntries = new HashMap<Integer, Entry>();
    private final Map<Class, Entry> writingEntries = new HashMap<Class, Entry>();

    public CommandRequestCodec(Entry... entries) {
        set(entries);
    }

    /**
     * Adds or replaces entries after construction and returns this, so calls can be chained.
     */
    public CommandRequestCodec set(Entry... entries) {
        for (Entry entry : entries) {
            readingEntries.put(entry.code, entry);
            writingEntries.put(entry.messageClass, entry);
        }
        return this;
    }

    public Message read(InputStream in) throws IOException {
        // Masking gives 0 to 255, so byte values above 127 still match their positive map keys.
        int version = ByteCodec.readValue(in) & 0xFF;
        assertVersionSupported(version);
        int code = ByteCodec.readValue(in) & 0xFF;
        Entry entry = entryFor(code);
        // The entry's codec reads only the body, because the version and code bytes are already
        // consumed.
        return entry.codec.read(in);
    }

    public void write(Message value, OutputStream out) throws IOException {
        CommandRequest message = (CommandRequest) value;
        ByteCodec.writeValue((byte) VERSION, out);
        Entry entry = entryFor(message);
        // The code comes from the entry, not the message, so read can later dispatch these bytes
        // back to the same entry.
        ByteCodec.writeValue((byte) entry.code, out);
        entry.codec.write(message, out);
    }

    private Entry entryFor(int code) throws IOException {
        Entry entry = readingEntries.get(code);
        if (entry == null) {
            // An unknown code on read is an IOException, since it comes from the stream. An
            // unknown class on write is an IllegalArgumentException, since the caller passed it.
            throw new IOException("Unsupported command type: " + code);
        }
        return entry;
    }

    /**
     * The lookup uses the exact runtime class, so a subclass of a registered class is rejected.
     */
    private Entry entryFor(CommandRequest message) {
        Entry entry = writingEntries.get(message.getClass());
        if (entry == null) {
            throw new IllegalArgumentException("Unsupported message: " + message.getClass());
        }
        return entry;
    }

    private void assertVersionSupported(int version) throws IOException {
        if (version != VERSION) {
            throw new IOException("Unsupported message version: " + version);
        }
    }
}
