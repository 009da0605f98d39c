/*
 * Handles packet type 200 by writing a uint32 request id, then a US-ASCII request name, then a
 * payload that depends on the name. Two maps, both filled by set, choose the payload codec:
 * reading looks up the name, and writing looks up the message's exact class. When a name on input
 * has no entry, read returns an SshFxpExtendedUnknown holding the raw payload rather than failing.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpExtended;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpExtendedUnknown;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.IOTools;
import com.elrorio.util.Parameters;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SshFxpExtendedCodec implements DataCodec<Message> {

    /**
     * Keyed by request name and used on input.
     */
    private final Map<String, Entry> readingEntries = new HashMap<String, Entry>();
    /**
     * Keyed by concrete message class and used on output, so a subclass of a registered class
     * finds no entry.
     */
    private final Map<Class, Entry> writingEntries = new HashMap<Class, Entry>();

    public SshFxpExtendedCodec(Entry... entries) {
        set(entries);
    }

    /**
     * If a name or class is already registered, the new entry replaces it. Returns this so calls
     * can be chained.
     */
    public SshFxpExtendedCodec set(Entry... entries) {
        for (Entry entry : entries) {
            readingEntries.put(entry.type, entry);
            writingEntries.put(entry.messageClass, entry);
        }

        return this;
    }

    /**
     * The id and name are read before the lookup, so the stream is already at the payload when
     * either branch runs.
     */
    public Message read(InputStream in) throws IOException {
        int id = Uint32Codec.readValue(in);
        String type = StringCodec.readUsAsciiValue(in);

        // The catch also receives any IllegalArgumentException thrown inside a registered codec's
        // read, and then keeps whatever bytes remain.
        try {
            Entry entry = entryFor(type);
            return entry.codec.read(in, id);

        } catch(IllegalArgumentException e) {
            // The bytes read here from the rest of in become the payload, so in should hold only
            // this one message's body.
            byte[] data = IOTools.readFully(in);
            return new SshFxpExtendedUnknown(id, type, data);
        }
    }

    /**
     * The entry lookup happens before anything is written. An unregistered class throws
     * IllegalArgumentException and leaves out untouched.
     */
    public void write(Message value, OutputStream out) throws IOException {
        SshFxpExtended message = (SshFxpExtended) value;
        Entry entry = entryFor(message);

        Uint32Codec.writeValue(message.id, out);
        StringCodec.writeUsAsciiValue(entry.type, out);
        entry.codec.write(message, out);
    }

    /**
     * The method argument is the request name as read from the wire.
     */
    private Entry entryFor(String method) {
        Entry entry = readingEntries.get(method);

        if (entry == null) {
            throw new IllegalArgumentException("Unsupported method: " + method);
        }

        return entry;
    }

    private Entry entryFor(SshFxpExtended message) {
        Entry entry = writingEntries.get(message.getClass());

        if (entry == null) {
            throw new IllegalArgumentException("Unsupported message: " + message.getClass());
        }

        return entry;
    }

    /**
     * Payload codec for one request name. It never sees the id or name, which are passed in or
     * written by the enclosing codec.
     */
    public static interface TypeCodec {

        public SshFxpExtended read(InputStream in, int id) throws IOException;

        public void write(SshFxpExtended value, OutputStream out) throws IOException;

    }

    /**
     * Binds a request name to its payload codec and message class. All three are checked with
     * Parameters.assertNotNull when the entry is built.
     */
    public static class Entry {

        public final String type;
        public final TypeCodec codec;
        public final Class messageClass;

        public Entry(String type, TypeCodec codec, Class messageClass) {
            Parameters.assertNotNull(type);
            this.type = type;

            Parameters.assertNotNull(codec);
            this.codec = codec;

            Parameters.assertNotNull(messageClass);
            this.messageClass = messageClass;
        }

        public String toString() {
            return "Entry {" +
                    "type='" + type + '\'' +
                    ", codec=" + codec +
                    ", messageClass=" + messageClass +
                    '}';
        }

    }

}
