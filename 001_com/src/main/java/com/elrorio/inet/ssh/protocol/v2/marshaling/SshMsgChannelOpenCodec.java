/*
 * Reads and writes channel-open messages: the common header (type name, sender channel, window
 * size, maximum packet size) is handled here, and the type-specific tail goes to a pluggable
 * TypeCodec. An Entry ties a type name to its TypeCodec and to the message classes it writes.
 * Reading finds the entry by type name, writing by the message's runtime class. A type with no
 * entry is read as SshMsgChannelOpenUnknown carrying the remaining bytes.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpen;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpenUnknown;
import com.elrorio.util.IOTools;
import com.elrorio.util.Parameters;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * byte      SSH_MSG_CHANNEL_OPEN
 * string    channel type
 * uint32    sender channel
 * uint32    initial window size
 * uint32    maximum packet size
 * ....      channel type specific data follows
 */
public class SshMsgChannelOpenCodec implements DataCodec<Message> {

    //channel type : entry
    private final Map<String, Entry> readingEntries;
    //message class : entry
    private final Map<Class, Entry> writingEntries;

    /**
     * With no entries both maps stay empty, so every read yields an unknown-type message and every
     * write throws IllegalArgumentException.
     */
    public SshMsgChannelOpenCodec(Entry... entries) {
        readingEntries = new HashMap<String, Entry>();
        writingEntries = new HashMap<Class, Entry>();
        set(entries);
    }

    /**
     * Sets supported channels
     * @param entries {@linkplain Entry}
     * @return {@linkplain SshMsgChannelOpenCodec}
     */
    public SshMsgChannelOpenCodec set(Entry... entries) {
        // A later entry replaces an earlier one for the same type name or class. Replacing a type
        // name leaves the old entry's class mappings in writingEntries unless those classes are
        // listed again.
        for (Entry entry : entries) {
            readingEntries.put(entry.channelType, entry);
            for (Class messageClass : entry.messageClasses) {
                writingEntries.put(messageClass, entry);
            }
        }
        return this;
    }


    @Override
    public Message read(InputStream in) throws IOException {
        // All four header fields are consumed before the lookup, so the stream sits at the
        // type-specific data whether or not the type is known.
        String channelType = StringCodec.readUsAsciiValue(in);
        int senderChannel = Uint32Codec.readValue(in);
        long initialWindowSize = Uint32Codec.readLongValue(in);
        int maxPacketSize = Uint32Codec.readValue(in);
        // The catch takes any IllegalArgumentException in this block, both the unknown-type one
        // from entryFor and any thrown by the entry codec's read, and either yields an
        // unknown-type message.
        try {
            Entry entry = entryFor(channelType);
            return entry.codec.read(in, senderChannel, initialWindowSize, maxPacketSize);
        }
        catch (IllegalArgumentException e) {
            // The bytes left in the stream are kept as the unknown message's data.
            byte[] data = IOTools.readFully(in);
            return new SshMsgChannelOpenUnknown(channelType, senderChannel, initialWindowSize, maxPacketSize, data);
        }
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        SshMsgChannelOpen message = (SshMsgChannelOpen) value;
        // Lookup uses the exact runtime class, so an unlisted subclass is rejected with
        // IllegalArgumentException before any byte is written.
        Entry entry = entryFor(message);

        // The type name is taken from the entry, not the message, so the name on the wire always
        // matches the TypeCodec that writes the tail.
        StringCodec.writeUsAsciiValue(entry.channelType, out);
        Uint32Codec.writeValue(message.senderChannel, out);
        Uint32Codec.writeValue(message.initialWindowSize, out);
        Uint32Codec.writeValue(message.maxPacketSize, out);
        // The TypeCodec runs last, appending its data after the header written above.
        entry.codec.write(message, out);
    }

    @Override
    public String toString() {
        return "SshMsgChannelOpenCodec {" +
                "readingEntries=" + readingEntries +
                ", writingEntries=" + writingEntries +
                '}';
    }

    private Entry entryFor(String channelType) {
        Entry entry = readingEntries.get(channelType);
        if(entry == null) {
            throw new IllegalArgumentException("Unsupported channel type: " + channelType);
        }
        return entry;
    }

    private Entry entryFor(SshMsgChannelOpen message) {
        Entry entry = writingEntries.get(message.getClass());
        if(entry == null) {
            throw new IllegalArgumentException("Unsupported message: " + message.getClass());
        }
        return entry;
    }


    /**
     * Binds one channel type name to one TypeCodec and to the message classes written with it; the
     * class array is kept as passed.
     */
    public static class Entry {

        public final String channelType;
        public final TypeCodec codec;
        public final Class[] messageClasses;

        public Entry(String channelType, TypeCodec codec, Class... messageClasses) {
            Parameters.assertNotNull(channelType);
            this.channelType = channelType;
            Parameters.assertNotNull(codec);
            this.codec = codec;
            Parameters.assertNotNull(messageClasses);
            this.messageClasses = messageClasses;
        }

        @Override
        public String toString() {
            return "Entry {" +
                    "channelType='" + channelType + '\'' +
                    ", codec=" + codec +
                    ", messageClasses=" + Arrays.toString(messageClasses) +
                    '}';
        }

    }

    /**
     * Handles only the type-specific tail: read gets the header values already parsed by the
     * enclosing codec, and write is called after the header is written.
     */
    public interface TypeCodec {

        SshMsgChannelOpen read(InputStream in, int senderChannel, long initialWindowSize, int maxPacketSize) throws IOException;
        void write(SshMsgChannelOpen message, OutputStream out) throws IOException;

    }

}
