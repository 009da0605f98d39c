/*
 * Encodes and decodes global request messages by dispatching on the request name. The header,
 * which is the name and the want-reply flag, is handled here, and the rest of the body goes to a
 * per-name RequestCodec. Entries registered through the constructor or set fill two lookup tables:
 * one keyed by name for reading and one keyed by message class for writing. Reading an
 * unregistered name falls back to an unknown-request message that holds the raw remaining bytes;
 * writing an unregistered class throws.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgGlobalRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgGlobalRequestUnknown;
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

public class SshMsgGlobalRequestCodec implements DataCodec<Message> {

  /**
   * Name-to-entry table used by read.
   */
  private final Map<String, Entry> readingEntries = new HashMap<>();
  /**
   * Class-to-entry table used by write; one entry may appear here under several classes.
   */
  private final Map<Class, Entry> writingEntries = new HashMap<>();

  public SshMsgGlobalRequestCodec(Entry... entries) {
    set(entries);
  }

  /**
   * In each table, a later entry replaces an earlier one with the same name or message class, and
   * an entry with no message classes is used only for reading. Returns this for chaining.
   */
  public SshMsgGlobalRequestCodec set(Entry... entries) {
    for (Entry entry : entries) {
      readingEntries.put(entry.requestName, entry);

      for (Class messageClass : entry.messageClasses) {
        writingEntries.put(messageClass, entry);
      }
    }

    return this;
  }

  @Override
  public Message read(InputStream in) throws IOException {
    String requestName = StringCodec.readUsAsciiValue(in);
    boolean wantReply = BooleanCodec.readValue(in);

    // The catch also covers entry.codec.read, so an IllegalArgumentException raised while decoding
    // a known request takes the same fallback with whatever bytes remain.
    try {
      Entry entry = entryFor(requestName);
      return entry.codec.read(in, wantReply);
    } catch (IllegalArgumentException e) {
      // Everything left in the stream becomes the unknown request's payload.
      byte[] data = IOTools.readFully(in);
      return new SshMsgGlobalRequestUnknown(requestName, wantReply, data);
    }
  }

  @Override
  public void write(Message value, OutputStream out) throws IOException {
    SshMsgGlobalRequest message = (SshMsgGlobalRequest) value;
    Entry entry = entryFor(message);

    StringCodec.writeUsAsciiValue(entry.requestName, out);
    BooleanCodec.writeValue(message.wantReply, out);
    entry.codec.write(message, out);
  }

  @Override
  public String toString() {
    return new StringBuilder()
        .append("SshMsgGlobalRequestCodec {")
        .append("readingEntries=").append(readingEntries)
        .append(", writingEntries=").append(writingEntries)
        .append('}')
        .toString();
  }

  private Entry entryFor(String requestName) {
    Entry entry = readingEntries.get(requestName);

    if (entry == null) {
      throw new IllegalArgumentException("Unsupported request name: " + requestName);
    }

    return entry;
  }

  private Entry entryFor(SshMsgGlobalRequest message) {
    // Lookup uses the exact runtime class, so a subclass of a registered class is not found unless
    // it is registered itself.
    Entry entry = writingEntries.get(message.getClass());

    if (entry == null) {
      throw new IllegalArgumentException("Unsupported message: " + message.getClass());
    }

    return entry;
  }

  /**
   * Per-request body codec: on read, the request name and want-reply flag are already consumed,
   * and on write, the caller emits them before this codec runs.
   */
  public interface RequestCodec {

    SshMsgGlobalRequest read(InputStream in, boolean wantReply) throws IOException;

    void write(SshMsgGlobalRequest message, OutputStream out) throws IOException;
  }

  public static class Entry {

    public final String requestName;
    public final RequestCodec codec;
    public final Class[] messageClasses;

    public Entry(String requestName, RequestCodec codec, Class... messageClasses) {
      Parameters.assertNotNull(requestName);
      this.requestName = requestName;

      Parameters.assertNotNull(codec);
      this.codec = codec;

      Parameters.assertNotNull(messageClasses);
      this.messageClasses = messageClasses;
    }

    @Override
    public String toString() {
      return new StringBuilder()
          .append("Entry {")
          .append("requestName='").append(requestName).append('\'')
          .append(", codec=").append(codec)
          .append(", messageClasses=").append(Arrays.toString(messageClasses))
          .append('}')
          .toString();
    }
  }
}
