/*
 * Dispatches channel requests to per-type codecs. Each Entry pairs a request-type name with a
 * RequestCodec and the message classes it writes, and set indexes every entry twice: by name for
 * reading and by class for writing. read decodes the common header (recipient channel, request
 * type, want-reply flag) and then lets the matching codec read the payload, falling back to
 * SshMsgChannelRequestUnknown with the raw remaining bytes. write finds the entry by the message's
 * runtime class and emits the same header followed by that codec's payload.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestUnknown;
import com.elrorio.util.IOTools;
import com.elrorio.util.Parameters;
import com.elrorio.util.io.DataCodec;
import com.elrorio.util.io.primitive.BooleanCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SshMsgChannelRequestCodec implements DataCodec<Message> {
    private final Map<String, Entry> readingEntries = new HashMap<>();
    /**
     * Keyed by exact runtime class, so a subclass of a registered class finds no entry.
     */
    private final Map<Class, Entry> writingEntries = new HashMap<>();

    public SshMsgChannelRequestCodec(Entry... entries) {
        set(entries);
    }

    /**
     * An entry added later replaces an earlier one that shares its request type or any of its
     * message classes, so registration order decides which one wins. Returns this so that calls
     * can be chained.
     */
    public SshMsgChannelRequestCodec set(Entry... entries) {
        for (Entry entry : entries) {
            readingEntries.put(entry.requestType, entry);
            for (Class messageClass : entry.messageClasses) {
                writingEntries.put(messageClass, entry);
            }
        }
        return this;
    }

    @Override
    public Message read(InputStream in) throws IOException {
        int recipientChannel = Uint32Codec.readValue(in);
        String requestType = StringCodec.readUsAsciiValue(in);
        boolean wantReply = BooleanCodec.readValue(in);
        // Both the lookup and the type codec's read sit inside this try. An
        // IllegalArgumentException thrown by the type codec therefore also reaches the fallback,
        // and data then holds only the bytes that codec left unread.
        try {
            Entry entry = entryFor(requestType);
            return entry.codec.read(in, recipientChannel, wantReply);
        } catch (IllegalArgumentException e) {
            byte[] data = IOTools.readFully(in);
            return new SshMsgChannelRequestUnknown(recipientChannel, requestType, wantReply, data);
        }
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        SshMsgChannelRequest message = (SshMsgChannelRequest) value;

        // Looked up before anything is written, so an unregistered class throws
        // IllegalArgumentException while out is still untouched.
        Entry entry = entryFor(message);

        Uint32Codec.writeValue(message.recipientChannel, out);
        // The request-type name comes from the entry, not from the message, so a registered class
        // is always written under its entry's name.
        StringCodec.writeUsAsciiValue(entry.requestType, out);
        BooleanCodec.writeValue(message.wantReply, out);
        entry.codec.write(message, out);
    }

    @Override
    public String toString() {
        return "SshMsgChannelRequestCodec {" +
                "readingEntries=" + readingEntries +
                ", writingEntries=" + writingEntries +
                '}';
    }

    private Entry entryFor(String requestType) {
        Entry entry = readingEntries.get(requestType);
        if (entry == null) {
            throw new IllegalArgumentException("Unsupported request type: " + requestType);
        }
        return entry;
    }

    private Entry entryFor(SshMsgChannelRequest message) {
        Entry entry = writingEntries.get(message.getClass());
        if (entry == null) {
            throw new IllegalArgumentException("Unsupported message: " + message.getClass());
        }
        return entry;
    }


    /**
     * A single registration. requestType is the wire name matched on read, and messageClasses
     * lists the classes written under that name. An empty messageClasses makes the entry usable
     * only for reading.
     */
    public static class Entry {
        public final String requestType;
        public final RequestCodec codec;
        public final Class[] messageClasses;

        public Entry(String requestType, RequestCodec codec, Class... messageClasses) {
            Parameters.assertNotNull(requestType);
            this.requestType = requestType;
            Parameters.assertNotNull(codec);
            this.codec = codec;
            Parameters.assertNotNull(messageClasses);
            this.messageClasses = messageClasses;
        }

        @Override
        public String toString() {
            return "Entry {" +
                    "requestType='" + requestType + '\'' +
                    ", codec=" + codec +
                    ", messageClasses=" + Arrays.toString(messageClasses) +
                    '}';
        }
    }

    /**
     * A type codec sees the stream positioned just after the want-reply flag; write must emit only
     * the payload.
     */
    public interface RequestCodec {
        SshMsgChannelRequest read(InputStream in, int recipientChannel, boolean wantReply) throws IOException;

        void write(SshMsgChannelRequest value, OutputStream out) throws IOException;
    }
}
