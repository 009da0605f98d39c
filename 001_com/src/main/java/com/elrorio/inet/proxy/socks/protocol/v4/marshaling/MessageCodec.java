/*
 * Routes SOCKS4 messages to their codecs. Reading is chosen by the message class the caller
 * expects next, and writing by the runtime class of the message. Each entry names one class to
 * read, its codec, and any number of classes the codec can write, so one codec, such as the
 * command framer, can serve several request types. Writes are encoded into memory first, then
 * passed to the stream in one call and flushed.
 */
package com.elrorio.inet.proxy.socks.protocol.v4.marshaling;

import com.elrorio.inet.proxy.socks.protocol.v4.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.io.ByteArrayOutputStream;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MessageCodec {
    /**
     * readingMessageClass is the key that callers pass to read. writingMessageClasses lists each
     * exact class accepted on write; an empty list leaves the entry usable for reading only.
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

        public String toString() {
            return "Entry {" +
                    "readingMessageClass=" + readingMessageClass +
                    ", codec=" + codec +
                    ", writingMessageClasses=" + Arrays.toString(writingMessageClasses) +
                    '}';
        }
    }

    /**
     * A later entry with the same key overwrites the earlier one in that map.
     */
    private final Map<Class, Entry> readingEntries = new HashMap<Class, Entry>();
    private final Map<Class, Entry> writingEntries = new HashMap<Class, Entry>();

    public MessageCodec(Entry... entries) {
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
     * The caller names the class it expects next. A class with no entry is an IOException.
     */
    public Message read(Class messageClass, InputStream in) throws IOException {
        Entry entry = entryFor(messageClass);
        return entry.codec.read(in);
    }

    public void write(Message message, OutputStream out) throws IOException {
        Entry entry = entryFor(message);
        // Encoding into memory first means a codec that throws leaves out untouched, and a
        // complete message goes out in a single write.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        entry.codec.write(message, buffer);
        // Only the first position() bytes of the backing buffer hold the message.
        out.write(buffer.buffer(), 0, buffer.position());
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
        // The match is on the exact class, so subclasses need their own entries.
        Entry entry = writingEntries.get(message.getClass());
        if (entry == null) {
            throw new IllegalArgumentException(String.format("Unsupported message: %s.", message.getClass()));
        }
        return entry;
    }
}
