/*
 * Converts a name reply between the stream and SshFxpName: a request id, a 32-bit entry count,
 * then for each entry a UTF-8 filename followed by its attribute block. The private readEntries
 * and writeEntries helpers carry the list part, so read and write themselves only handle the id.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.FileAttributes;
import com.elrorio.inet.sftp.protocol.v4.messages.NameEntry;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpName;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SshFxpNameCodec implements DataCodec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        int id = Uint32Codec.readValue(in);
        NameEntry[] entries = readEntries(in);
        return new SshFxpName(id, entries);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        SshFxpName message = (SshFxpName) value;
        Uint32Codec.writeValue(message.id, out);
        writeEntries(message.entries, out);
    }

    /**
     * Reads the count first and then exactly that many filename and attribute pairs; a count of
     * zero yields an empty array.
     */
    private NameEntry[] readEntries(InputStream in) throws IOException {
        int count = Uint32Codec.readValue(in);
        // A negative int means the unsigned wire count is 2^31 or more; for example 0x80000000
        // reads as -2147483648, and masking to long makes the message report 2147483648.
        if (count < 0) {
            throw new IOException("Invalid name entry count: " + (count & 0xFFFFFFFFL));
        }
        List<NameEntry> entries = new ArrayList<NameEntry>();
        for (int i = 0; i < count; i++) {
            String filename = StringCodec.readUtf8Value(in);
            FileAttributes attributes = FileAttributesCodec.readValue(in);
            entries.add(new NameEntry(filename, attributes));
        }
        return entries.toArray(new NameEntry[entries.size()]);
    }

    /**
     * The count written is the array length, so it always matches the number of pairs that follow.
     */
    private void writeEntries(NameEntry[] entries, OutputStream out) throws IOException {
        Uint32Codec.writeValue(entries.length, out);
        for (NameEntry entry : entries) {
            StringCodec.writeUtf8Value(entry.filename, out);
            FileAttributesCodec.writeValue(entry.attributes, out);
        }
    }
}
