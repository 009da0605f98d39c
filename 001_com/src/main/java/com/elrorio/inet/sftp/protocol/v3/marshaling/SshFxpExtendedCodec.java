/*
 * Encodes and decodes extended requests by dispatching on a type name. Each payload starts with a
 * uint32 request id and a US-ASCII type name. The rest is handled by the TypeCodec of the Entry
 * registered for that name. Two maps index the same entries: one by type name for reading and one
 * by message class for writing. Reading an unregistered type yields an SshFxpExtendedUnknown
 * holding the remaining bytes. Writing an unregistered class throws IllegalArgumentException.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpExtended;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpExtendedUnknown;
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

public class SshFxpExtendedCodec
        implements DataCodec<Message> {

  /**
   * Keyed by the type name read from the wire; a later entry with the same name replaces the
   * earlier one here.
   */
  private final Map<String, Entry> readingEntries;
  /**
   * Keyed by the exact runtime class of the message being written.
   */
  private final Map<Class, Entry> writingEntries;

  public SshFxpExtendedCodec(Entry... entries) {
    readingEntries = new HashMap<String, Entry>();
    writingEntries = new HashMap<Class, Entry>();
    set(entries);
  }

  /**
   * Puts each entry into both maps and returns this, so calls can be chained after construction.
   * An entry that repeats only a type name or only a class overwrites the mapping in that one map.
   * The two maps can then resolve to different entries.
   */
  public SshFxpExtendedCodec set(Entry... entries) {
    for (Entry entry : entries) {
      readingEntries.put(entry.type, entry);
      writingEntries.put(entry.messageClass, entry);
    }
    return this;
  }

  public Message read(InputStream in)
          throws IOException {
    int id = Uint32Codec.readValue(in);
    String type = StringCodec.readUsAsciiValue(in);
    // The catch also covers the type codec's own read. An IllegalArgumentException raised inside
    // it also falls back to an unknown message, keeping only the bytes not yet consumed.
    try {
      Entry entry = entryFor(type);
      return entry.codec.read(in, id);
    } catch (IllegalArgumentException e) {
      // unsupported extension types are kept as raw data
      byte[] data = IOTools.readFully(in);
      return new SshFxpExtendedUnknown(id, type, data);
    }
  }

  public void write(Message value, OutputStream out)
          throws IOException {
    SshFxpExtended message = (SshFxpExtended) value;
    // The lookup happens before anything is written, so an unregistered class fails with nothing
    // sent to out.
    Entry entry = entryFor(message);
    Uint32Codec.writeValue(message.id, out);
    StringCodec.writeUsAsciiValue(entry.type, out);
    entry.codec.write(message, out);
  }

  private Entry entryFor(String type) {
    Entry entry = readingEntries.get(type);
    if (entry == null) {
      throw new IllegalArgumentException("Unsupported method: " + type);
    }
    return entry;
  }

  /**
   * The lookup uses getClass, so a subclass of a registered message class is not found.
   */
  private Entry entryFor(SshFxpExtended message) {
    Entry entry = writingEntries.get(message.getClass());
    if (entry == null) {
      throw new IllegalArgumentException("Unsupported message: " + message.getClass());
    }
    return entry;
  }

  public interface TypeCodec {

    SshFxpExtended read(InputStream in, int id)
            throws IOException;

    void write(SshFxpExtended value, OutputStream out)
            throws IOException;
  }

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
      return new StringBuilder().append("Entry {type='").append(type).append('\'').append(", codec=").append(codec).
              append(", messageClass=").append(messageClass).append('}').toString();
    }
  }
}
