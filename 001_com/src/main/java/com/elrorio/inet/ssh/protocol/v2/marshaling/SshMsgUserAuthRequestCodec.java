/*
 * Marshals user authentication requests by dispatching on the method name that follows the
 * username and service name. Entries given to the constructor or to set map each method name to a
 * MethodCodec for reading, and each listed message class to the same entry for writing. read
 * decodes the three common strings, looks up the method and lets its codec read the rest; write
 * looks up the entry by the message's runtime class, writes the common strings with that entry's
 * method name, then lets the codec write the rest.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestUnknown;
import com.elrorio.util.IOTools;
import com.elrorio.util.Parameters;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SshMsgUserAuthRequestCodec implements DataCodec<Message> {

    /**
     * Keyed by method name; a later entry with the same name replaces an earlier one.
     */
    private final Map<String, Entry> readingEntries;
    /**
     * Keyed by exact runtime class, so a subclass of a registered message class is not found here.
     */
    private final Map<Class, Entry> writingEntries;

    public SshMsgUserAuthRequestCodec(Entry... entries) {
        readingEntries = new HashMap<>();
        writingEntries = new HashMap<>();

        set(entries);
    }

    /**
     * Can be called again after construction to add or replace entries; returns this so calls can
     * be chained.
     */
    public SshMsgUserAuthRequestCodec set(Entry... entries) {
        for (Entry entry : entries) {
            readingEntries.put(entry.method, entry);

            for (Class messageClass : entry.messageClasses) {
                writingEntries.put(messageClass, entry);
            }
        }

        return this;
    }

    @Override
    public Message read(InputStream in) throws IOException {
        String username = StringCodec.readUtf8Value(in);
        String serviceName = StringCodec.readUsAsciiValue(in);
        String method = StringCodec.readUsAsciiValue(in);

        try {
            Entry entry = entryFor(method);

            return entry.codec.read(in, username, serviceName);
        } catch (IllegalArgumentException e) {
            byte[] data = IOTools.readFully(in);

            return new SshMsgUserAuthRequestUnknown(username, serviceName, method, data);
        }
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        SshMsgUserAuthRequest message = (SshMsgUserAuthRequest) value;

        // The lookup runs before anything is written, so an unsupported message class throws
        // without emitting a partial header.
        Entry entry = entryFor(message);

        StringCodec.writeUtf8Value(message.username, out);
        StringCodec.writeUsAsciiValue(message.serviceName, out);
        StringCodec.writeUsAsciiValue(entry.method, out);

        entry.codec.write(message, out);
    }

    @Override
    public String toString() {
        return "SshMsgUserAuthRequestCodec {readingEntries=" + readingEntries + ", writingEntries=" + writingEntries + '}';
    }

    private Entry entryFor(String method) {
        Entry entry = readingEntries.get(method);
        if (entry == null) {
            throw new IllegalArgumentException("Unsupported method: " + method);
        }

        return entry;
    }

    private Entry entryFor(SshMsgUserAuthRequest message) {
        Entry entry = writingEntries.get(message.getClass());
        if (entry == null) {
            throw new IllegalArgumentException("Unsupported message: " + message.getClass());
        }

        return entry;
    }


    /**
     * Handles only the method-specific tail of a request; the outer codec reads the username and
     * service name and passes them in.
     */
    public interface MethodCodec {

        SshMsgUserAuthRequest read(InputStream in, String username, String serviceName) throws IOException;

        void write(SshMsgUserAuthRequest message, OutputStream out) throws IOException;

    }


    public static class Entry {

        public final String method;
        public final MethodCodec codec;
        public final Class[] messageClasses;

        public Entry(String method, MethodCodec codec, Class... messageClasses) {
            Parameters.assertNotNull(method);
            this.method = method;

            Parameters.assertNotNull(codec);
            this.codec = codec;

            Parameters.assertNotNull(messageClasses);
            this.messageClasses = messageClasses;
        }

        @Override
        public String toString() {
            return "Entry {" +
                    "method='" + method + '\'' +
                    ", codec=" + codec +
                    ", messageClasses=" + Arrays.toString(messageClasses) +
                    '}';
        }

    }

}
