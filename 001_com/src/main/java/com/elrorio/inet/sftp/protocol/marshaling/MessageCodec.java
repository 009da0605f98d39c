/*
 * Frames SFTP messages on a stream as a uint32 length, one message-code byte, then a body handled
 * by a per-code codec. Entries map codes to codecs for reading and concrete message classes to the
 * same entries for writing. Each instance reuses one buffer for every read and one for every
 * write.
 */
package com.elrorio.inet.sftp.protocol.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.messages.UnknownMessage;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.IOTools;
import com.elrorio.util.Parameters;
import com.elrorio.util.io.ByteArrayInputStream;
import com.elrorio.util.io.ByteArrayOutputStream;
import com.elrorio.util.io.DataCodec;
import com.elrorio.util.io.primitive.ByteCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MessageCodec implements DataCodec<Message> {

    private final Map<Integer, Entry> readingEntries = new HashMap<>();
    private final Map<Class, Entry> writingEntries = new HashMap<>();

    private final ByteArrayOutputStream readingBuffer = new ByteArrayOutputStream();
    private final ByteArrayInputStream readingIn = new ByteArrayInputStream(readingBuffer.buffer());
    private final ByteArrayOutputStream writingBuffer = new ByteArrayOutputStream();

    public MessageCodec(Entry... entries) {
        set(entries);
    }

    /**
     * Later entries replace earlier ones that share a message code or a message class, so calling
     * set again overrides a mapping.
     */
    public MessageCodec set(Entry... entries) {
        for (Entry entry : entries) {
            readingEntries.put(entry.messageCode, entry);
            for (Class messageClass : entry.messageClasses) {
                writingEntries.put(messageClass, entry);
            }
        }
        return this;
    }

    @Override
    public Message read(InputStream in) throws IOException {
        int length = Uint32Codec.readValue(in);
        // A length with the top bit set reads as negative; the message prints it unsigned, so
        // 0x80000000 shows as 2147483648.
        if (length < 0) {
            throw new IOException(String.format("Invalid message length: %d.", length & 0xffffffffL));
        }
        // The frame's length bytes are read into the buffer's array, and readingIn is pointed at
        // exactly those bytes, so decoding cannot run into leftover data from an earlier frame.
        readingBuffer.position(length);
        IOTools.read(readingBuffer.buffer(), 0, length, in);
        readingIn.put(readingBuffer.buffer(), 0, length);

        // Masking makes the code unsigned, so byte 0xC8 gives 200 rather than -56.
        int messageCode = ByteCodec.readValue(readingIn) & 0xff;
        Entry entry = entryFor(messageCode);
        // Unregistered codes are still consumed: the next uint32 becomes the id and the rest of
        // the frame the raw data.
        if (entry == null) {
            int id = Uint32Codec.readValue(readingIn);
            byte[] data = IOTools.readFully(readingIn);
            return new UnknownMessage(messageCode, id, data);
        }

        return entry.codec.read(readingIn);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        Entry entry = entryFor(value);

        writingBuffer.reset();
        // A zero placeholder reserves the four length bytes, since the length is known only after
        // the body is written.
        Uint32Codec.writeValue(0, writingBuffer);
        ByteCodec.writeValue((byte) entry.messageCode, writingBuffer);
        entry.codec.write(value, writingBuffer);

        // The length excludes its own four bytes: a code byte plus an 8-byte body ends at position
        // 13, giving 9. The buffer is rewound to patch the placeholder, then its position is
        // restored so the body is written out too.
        int position = writingBuffer.position();
        writingBuffer.reset();
        Uint32Codec.writeValue(position - 4, writingBuffer);
        writingBuffer.position(position);

        writingBuffer.writeTo(out);
        out.flush();
    }

    @Override
    public String toString() {
        return "MessageCodec {" +
                "readingEntries=" + readingEntries +
                ", writingEntries=" + writingEntries +
                '}';
    }

    private Entry entryFor(int type) {
        return readingEntries.get(type);
    }

    private Entry entryFor(Message message) {
        // The lookup uses the exact runtime class, so a subclass of a registered class is rejected
        // unless it is registered itself.
        Entry entry = writingEntries.get(message.getClass());
        if (entry == null) {
            throw new IllegalArgumentException(String.format("Unsupported message: %s.", message.getClass()));
        }
        return entry;
    }

    public static class Entry {

        public final int messageCode;
        public final DataCodec<Message> codec;
        public final Class[] messageClasses;

        public Entry(int messageCode, DataCodec<Message> codec, Class... messageClasses) {
            this.messageCode = messageCode;

            Parameters.assertNotNull(messageClasses);
            this.messageClasses = messageClasses;

            Parameters.assertNotNull(codec);
            this.codec = codec;
        }

        @Override
        public String toString() {
            return "Entry {" +
                    "messageCode=" + messageCode +
                    ", codec=" + codec +
                    ", messageClasses=" + Arrays.toString(messageClasses) +
                    '}';
        }
    }
}
