/*
 * Converts a name reply: a uint32 id, then a uint32 entry count, then for each entry a UTF-8
 * filename, a UTF-8 long name and file attributes. readEntries and writeEntries mirror each other,
 * with the count written from the array length.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v3.messages.FileAttributes;
import com.elrorio.inet.sftp.protocol.v3.messages.NameEntry;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpName;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SshFxpNameCodec
        implements DataCodec<Message> {

  public Message read(InputStream in)
          throws IOException {
    int id = Uint32Codec.readValue(in);
    NameEntry[] entries = readEntries(in);
    return new SshFxpName(id, entries);
  }

  public void write(Message value, OutputStream out)
          throws IOException {
    SshFxpName message = (SshFxpName) value;
    Uint32Codec.writeValue(message.id, out);
    writeEntries(message.entries, out);
  }

  private NameEntry[] readEntries(InputStream in)
          throws IOException {
    int count = Uint32Codec.readValue(in);
    // Counts above 2^31-1 arrive as negative ints. For example, 0x80000000 reads as -2147483648,
    // and the mask prints it as 2147483648. Rejecting it gives an error rather than a silently
    // empty entry list.
    if (count < 0) {
      throw new IOException("Invalid name entry count: " + (count & 0xFFFFFFFFL));
    }
    // The list is not presized from count, so memory grows only with the entries actually read.
    List<NameEntry> entries = new ArrayList<NameEntry>();
    for (int i = 0; i < count; i++) {
      String filename = StringCodec.readUtf8Value(in);
      String longName = StringCodec.readUtf8Value(in);
      FileAttributes attributes = FileAttributesCodec.readValue(in);
      entries.add(new NameEntry(filename, longName, attributes));
    }
    // An empty reply with count 0 yields a zero-length array, not null.
    return entries.toArray(new NameEntry[entries.size()]);
  }

  private void writeEntries(NameEntry[] entries, OutputStream out)
          throws IOException {
    Uint32Codec.writeValue(entries.length, out);
    for (NameEntry entry : entries) {
      StringCodec.writeUtf8Value(entry.filename, out);
      StringCodec.writeUtf8Value(entry.longName, out);
      FileAttributesCodec.writeValue(entry.attributes, out);
    }
  }
}
