/*
 * Handles extended replies whose type cannot be known from the bytes alone. read keeps the uint32
 * id and all remaining bytes as an SshFxpExtendedReplyRaw. The caller then chooses the expected
 * reply class and calls convert, which decodes the body with the TypeCodec registered for that
 * class. write looks up the codec by the message's exact class and writes the id ahead of the
 * body. Entries are keyed by class only, and a later entry for the same class replaces the earlier
 * one.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpExtendedReply;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpExtendedReplyRaw;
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

public class SshFxpExtendedReplyCodec
        implements DataCodec<Message> {

  private final Map<Class, Entry> entries;

  public SshFxpExtendedReplyCodec(Entry... entries) {
    this.entries = new HashMap<Class, Entry>();
    set(entries);
  }

  public SshFxpExtendedReplyCodec set(Entry... entries) {
    for (Entry entry : entries) {
      this.entries.put(entry.messageClass, entry);
    }
    return this;
  }

  public Message read(InputStream in)
          throws IOException {
    int id = Uint32Codec.readValue(in);
    byte[] data = IOTools.readFully(in);
    return new SshFxpExtendedReplyRaw(id, data);
  }

  /**
   * The id comes from the raw message because the stored body no longer contains it. The cast is
   * unchecked: if the registered codec returns another type, the ClassCastException surfaces at
   * the caller's assignment. An unregistered messageClass throws IllegalArgumentException.
   */
  public <M extends SshFxpExtendedReply> M convert(SshFxpExtendedReplyRaw message, Class<M> messageClass)
          throws IOException {
    ByteArrayInputStream in = new ByteArrayInputStream(message.data);
    Entry entry = entryFor(messageClass);
    return (M) entry.codec.read(in, message.id);
  }

  public void write(Message value, OutputStream out)
          throws IOException {
    SshFxpExtendedReply message = (SshFxpExtendedReply) value;
    // Looking up the entry first means an unregistered class fails before the id is written.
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

  public interface TypeCodec {

    SshFxpExtendedReply read(InputStream in, int id)
            throws IOException;

    void write(SshFxpExtendedReply value, OutputStream out)
            throws IOException;
  }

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
      return "Entry {codec=" + codec + ", messageClasses=" + messageClass + '}';
    }
  }
}
