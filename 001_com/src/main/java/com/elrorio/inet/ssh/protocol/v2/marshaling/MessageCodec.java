/*
 * Encodes each message as a one-byte code followed by its body, choosing the body codec by code
 * when reading and by the message's exact runtime class when writing. Entries can be added later
 * through set. An unregistered code is read as an UnknownMessage holding the rest of the stream,
 * while writing an unregistered class throws IllegalArgumentException.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.messages.UnknownMessage;
import com.elrorio.util.IOTools;
import com.elrorio.util.Parameters;
import com.elrorio.util.SuppressObfuscation;
import com.elrorio.util.io.DataCodec;
import com.elrorio.util.io.primitive.ByteCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@SuppressObfuscation
public class MessageCodec implements DataCodec<Message> {

    private final Map<Integer, Entry> readingEntries = new HashMap<Integer, Entry>();
    private final Map<Class, Entry> writingEntries = new HashMap<Class, Entry>();

    public MessageCodec(Entry... entries) {
        set(entries);
    }

    /**
     * A later entry replaces an earlier one with the same code or class; one entry may list
     * several classes, all written with its code. Returns this so calls can be chained.
     */
    public MessageCodec set(Entry... entries) {
        for (Entry entry : entries) {
            this.readingEntries.put(entry.messageCode, entry);
            for (Class messageClass : entry.messageClasses) {
                this.writingEntries.put(messageClass, entry);
            }
        }
        return this;
    }

    @Override
    public Message read(InputStream in) throws IOException {
        // The mask keeps the code in 0 to 255, matching the keys that readingEntries is looked up
        // with.
        int messageCode = ByteCodec.readValue(in) & 0xFF;
        Entry entry = entryFor(messageCode);
        if (entry == null) {
            // Everything left in the stream becomes the unknown message's data.
            byte[] data = IOTools.readFully(in);
            return new UnknownMessage(messageCode, data);
        }
        return entry.codec.read(in);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        Entry entry = entryFor(value);
        // Only the low eight bits of the code reach the stream.
        ByteCodec.writeValue((byte)entry.messageCode, out);
        entry.codec.write(value, out);
    }

    @Override
    public String toString() {
        return "MessageCodec {" +
                "readingEntries=" + this.readingEntries +
                ", writingEntries=" + this.writingEntries +
                '}';
    }

    private Entry entryFor(int type) {
        return readingEntries.get(type);
    }

    private Entry entryFor(Message message) {
        // Lookup uses the exact class, so a subclass needs its own entry.
        Entry entry = writingEntries.get(message.getClass());
        if (entry == null) throw new IllegalArgumentException(String.format("Unsupported message: %s.", message.getClass()));
        return entry;
    }


    @SuppressObfuscation
    public interface Factory {

        MessageCodec update(MessageCodec messageCodec);

    }


    @SuppressObfuscation
    public static class Entry {

        public final int messageCode;
        public final DataCodec<Message> codec;
        public final Class[] messageClasses;

        /**
         * messageCode is not range-checked; both codec and the class list must be non-null.
         */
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
                    "messageCode=" + this.messageCode +
                    ", codec=" + this.codec +
                    ", messageClasses=" + Arrays.toString(this.messageClasses) +
                    '}';
        }

    }

}
