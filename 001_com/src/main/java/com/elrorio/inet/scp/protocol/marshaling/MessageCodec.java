/*
 * Dispatches SCP messages to per-type body codecs. set registers each entry in two maps, by id for
 * reading and by message class for writing. read takes one id byte and hands the rest of the
 * stream to that id's codec. write looks up the codec by the message's exact runtime class,
 * buffers the id byte and the body, then copies the buffer to the stream and flushes.
 */
package com.elrorio.inet.scp.protocol.marshaling;

import com.elrorio.inet.scp.protocol.messages.Message;
import com.elrorio.util.io.DataCodec;
import com.elrorio.util.io.primitive.ByteCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * SCP message codec.
 */
public class MessageCodec implements DataCodec<Message> {

    /**
     * Keys the body codec by message id; read masks the id, so lookups use 0–255.
     */
    private final Map<Integer, Entry> readingEntries = new HashMap<Integer, Entry>();
    /**
     * Lookup uses the exact runtime class, so a subclass of a registered class is not matched.
     */
    private final Map<Class, Entry> writingEntries = new HashMap<Class, Entry>();

    /**
     * Constructor.
     *
     * @param entries Entries to add to codec, cannot be {@code null}.
     */
    public MessageCodec(Entry... entries) {
        set(entries);
    }

    /**
     * Set up codec with entries.
     *
     * @param entries Entries to add up, cannot be {@code null}.
     * @return This codec.
     */
    public MessageCodec set(Entry... entries) {
        // A later entry with the same id or class replaces the earlier one in that map only, so
        // the two maps can end up pointing to different entries.
        for (Entry entry: entries) {
            readingEntries.put(entry.messageId, entry);
            writingEntries.put(entry.messageClass, entry);
        }
        return this;
    }

    @Override
    public Message read(InputStream in) throws IOException {
        // Masking turns the signed byte into an unsigned id in 0–255.
        int id = ByteCodec.readValue(in) & 0xFF;
        Entry entry = entryFor(id);
        return entry.codec.read(in);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        Entry entry = entryFor(value);

        // Buffering means nothing reaches out if the body codec throws, and the id and body are
        // written in one writeTo call.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The cast keeps the low 8 bits, so id 256 would be written as 0.
        ByteCodec.writeValue((byte) entry.messageId, buffer);

        entry.codec.write(value, buffer);

        buffer.writeTo(out);
        out.flush();
    }

    @Override
    public String toString() {
        return "MessageCodec {" +
                "readingEntries=" + readingEntries +
                ", writingEntries=" + writingEntries +
                '}';
    }

    public Entry entryFor(int id) {
        return readingEntries.get(id);
    }

    public Entry entryFor(Message message) {
        // Throws IllegalArgumentException for an unregistered class, unlike entryFor(int), which
        // returns null.
        Entry entry = writingEntries.get(message.getClass());
        if (entry == null)
            throw new IllegalArgumentException(String.format("Unsupported message: %s.", message.getClass()));
        return entry;
    }

    /**
     * {@link MessageCodec} entry.
     */
    public static class Entry {

        /**
         * Message identifier.
         */
        public final int messageId;

        /**
         * Message class.
         */
        public final Class messageClass;

        /**
         * Message codec.
         */
        public final DataCodec<Message> codec;

        public static Entry entry(int messageId, Class messageClass, DataCodec<Message> codec) {
            return new Entry(messageId, messageClass, codec);
        }

        /**
         * Constructor.
         *
         * @param messageId Message identifier.
         * @param messageClass Message class.
         * @param codec Message codec.
         */
        public Entry(int messageId, Class messageClass, DataCodec<Message> codec) {
            this.messageId = messageId;
            this.messageClass = messageClass;
            this.codec = codec;
        }

        @Override
        public String toString() {
            return "Entry {" +
                    "messageId=" + messageId +
                    ", messageClass=" + messageClass +
                    ", codec=" + codec +
                    '}';
        }
    }

}
