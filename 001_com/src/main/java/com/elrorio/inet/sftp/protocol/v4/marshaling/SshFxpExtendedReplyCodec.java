/*
 * Handles packet type 201. The wire form is a uint32 request id followed by a payload that does
 * not name its type. Because of that, read cannot choose a codec and returns an
 * SshFxpExtendedReplyRaw holding the id and the remaining bytes. A caller who knows which request
 * the reply answers then calls convert with the expected class, which decodes the payload through
 * the entry registered for that class. The entries are filled through set or the constructor.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpExtendedReply;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpExtendedReplyRaw;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.IOTools;
import com.elrorio.util.Parameters;
import com.elrorio.util.io.ByteArrayInputStream;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SshFxpExtendedReplyCodec implements DataCodec<Message> {

    /**
     * Keyed by concrete reply class only, since the wire has no type name to match on.
     */
    private final Map<Class, Entry> entries = new HashMap<Class, Entry>();

    public SshFxpExtendedReplyCodec(Entry... entries) {
        set(entries);
    }

    /**
     * A later entry for the same class replaces the earlier one. Returns this, which is what
     * Messages4.init passes back.
     */
    public SshFxpExtendedReplyCodec set(Entry... entries) {
        for (Entry entry : entries) {
            this.entries.put(entry.messageClass, entry);
        }

        return this;
    }

    /**
     * All bytes after the id are kept undecoded until convert is called.
     */
    public Message read(InputStream in) throws IOException {
        int id = Uint32Codec.readValue(in);
        byte[] data = IOTools.readFully(in);
        return new SshFxpExtendedReplyRaw(id, data);
    }

    /**
     * For example, with a raw reply whose data holds a hash algorithm string and then hash bytes,
     * asking for SshFxpExtendedReplyCheckFileName.class runs its codec over those bytes and keeps
     * the original id. An unregistered class throws IllegalArgumentException.
     */
    public <M extends SshFxpExtendedReply> M convert(SshFxpExtendedReplyRaw message, Class<M> messageClass) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(message.data);
        Entry entry = entryFor(messageClass);
        return (M) entry.codec.read(in, message.id);
    }

    /**
     * Writes the id and then the payload, with no type marker, which is the same layout read
     * captures.
     */
    public void write(Message value, OutputStream out) throws IOException {
        SshFxpExtendedReply message = (SshFxpExtendedReply) value;
        Entry entry = entryFor(message);

        Uint32Codec.writeValue(message.id, out);
        entry.codec.write(message, out);
    }

    private Entry entryFor(SshFxpExtendedReply message) {
        return entryFor(message.getClass());
    }

    private Entry entryFor(Class messageClass) {
        Entry entry = entries.get(messageClass);

        if (entry == null) {
            throw new IllegalArgumentException("Unsupported message: " + messageClass);
        }

        return entry;
    }

    public static interface TypeCodec {

        public SshFxpExtendedReply read(InputStream in, int id) throws IOException;

        public void write(SshFxpExtendedReply value, OutputStream out) throws IOException;

    }

    /**
     * Binds a reply class to its payload codec. Both are checked with Parameters.assertNotNull.
     */
    public static class Entry {

        public final TypeCodec codec;
        public final Class messageClass;

        public Entry(TypeCodec codec, Class messageClass) {
            Parameters.assertNotNull(codec);
            this.codec = codec;

            Parameters.assertNotNull(messageClass);
            this.messageClass = messageClass;
        }

        public String toString() {
            return "Entry {" +
                    "codec=" + codec +
                    ", messageClasses=" + messageClass +
                    '}';
        }

    }

}
