/*
 * Top-level dispatcher that picks a DataCodec by message class. Reading is keyed by the class the
 * caller expects next, since no bytes are inspected to choose a codec. Writing is keyed by the
 * message's runtime class, and one entry may serve several classes. write encodes into a memory
 * buffer, then copies it to the stream and flushes.
 */
package com.elrorio.inet.proxy.socks.protocol.v5.marshaling;

import com.elrorio.inet.proxy.socks.protocol.v5.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.io.ByteArrayOutputStream;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A generic message codec that dispatches read/write to appropriate codec implementation.
 */
public class MessageCodec {
    /**
     * Keyed by the expected class; a later entry with the same reading class replaces the earlier
     * one.
     */
    private final Map<Class, Entry> readingEntries;
    /**
     * Each writing class points to its entry by exact runtime class; when two entries list the
     * same class, the last one registered wins.
     */
    private final Map<Class, Entry> writingEntries;

    public MessageCodec(Entry... entries) {
        readingEntries = new HashMap<Class, Entry>();
        writingEntries = new HashMap<Class, Entry>();
        set(entries);
    }

    public MessageCodec set(Entry... entries) {
        for (Entry entry : entries) {
            readingEntries.put(entry.readingMessageClass, entry);
            for (Class messageClass : entry.writingMessageClasses) {
                writingEntries.put(messageClass, entry);
            }
        }
        return this;
    }

    /**
     * An unregistered class throws IOException before any byte is read from in.
     */
    public Message read(Class messageClass, InputStream in) throws IOException {
        Entry entry = entryFor(messageClass);
        return entry.codec.read(in);
    }

    public void write(Message message, OutputStream out) throws IOException {
        Entry entry = entryFor(message);

        // the whole message is encoded first and then sent with a single write
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // If the codec throws, nothing has reached out, because it has only written to the buffer.
        entry.codec.write(message, buffer);
        out.write(buffer.buffer(), 0, buffer.position());
        // Flushing passes the encoded message on at once, even when out is itself buffered.
        out.flush();
    }

    private Entry entryFor(Class messageClass) throws IOException {
        Entry entry = readingEntries.get(messageClass);
        if (entry == null) {
            throw new IOException(String.format("Unsupported message class: %s.", messageClass));
        }
        return entry;
    }

    private Entry entryFor(Message message) {
        Entry entry = writingEntries.get(message.getClass());
        if (entry == null) {
            throw new IllegalArgumentException(String.format("Unsupported message: %s.", message.getClass()));
        }
        return entry;

    }

    /**
     * Binds one codec to a reading class and any number of writing classes. The reading class is
     * not added to the writing map on its own, so it must also appear among writingMessageClasses
     * to be written. An empty list makes the entry read-only.
     */
    public static class Entry {
        public final Class readingMessageClass;
        public final DataCodec<Message> codec;
        public final Class[] writingMessageClasses;

        public Entry(Class readingMessageClass, DataCodec<Message> codec, Class... writingMessageClasses) {
            Parameters.assertNotNull(readingMessageClass);
            this.readingMessageClass = readingMessageClass;
            Parameters.assertNotNull(codec);
            this.codec = codec;
            Parameters.assertNotNull(writingMessageClasses);
            this.writingMessageClasses = writingMessageClasses;
        }

        @Override
        public String toString() {
            return "Entry {" +
                    "readingMessageClass=" + readingMessageClass +
                    ", codec=" + codec +
                    ", writingMessageClasses=" + Arrays.toString(writingMessageClasses) +
                    '}';
        }
    }
}
