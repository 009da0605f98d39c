package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.KeyType;
import com.elrorio.inet.ssh.protocol.v2.messages.Signature;
import com.elrorio.util.Parameters;
import com.elrorio.util.io.ByteArrayInputStream;
import com.elrorio.util.io.ByteArrayOutputStream;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The default implementation for SSH v2 {@link com.elrorio.inet.ssh.protocol.v2.messages.Signature}
 * marshaling. The supported signature types are determined by the registered entries.
 */
public class SignatureCodec implements DataCodec<Signature> {

  /**
   * Keyed by the format identifier found on the wire. If two entries share an identifier, the one
   * set last wins here, while both stay in writingEntries.
   */
  private final Map<String, Entry> readingEntries;
  /**
   * Keyed by the exact runtime class. A subclass of a registered signature class finds no entry.
   */
  private final Map<Class, Entry> writingEntries;

  /**
   * Creates associated <code>SignatureCodec</code> instance with the eventually specified entries.
   *
   * @param entries This codec {@link #entryFor(Signature) entries}. Can be empty.
   */
  public SignatureCodec(Entry... entries) {
    readingEntries = new HashMap<String, Entry>();
    writingEntries = new HashMap<Class, Entry>();
    set(entries);
  }

  /**
   * Sets this <code>SignatureCodec</code> entries to the eventually specified. May be used
   * for example to add {@link #entryFor(Signature) entries} for custom signature types.
   *
   * @param entries The entries to be set. Can be empty.
   */
  public SignatureCodec set(Entry... entries) {
    // Entries are applied in order, so a later entry with the same identifier or class replaces an
    // earlier one.
    for (Entry entry : entries) {
      readingEntries.put(entry.formatIdentifier, entry);
      writingEntries.put(entry.signatureClass, entry);
    }
    return this;
  }

  public Signature read(InputStream in) throws IOException {
    // The whole outer string is read first. The entry codec then sees only the signature blob, and
    // the outer stream ends up past the blob no matter how much the codec consumes.
    byte[] signatureData = StringCodec.readValue(in);
    InputStream signatureDataStream = new ByteArrayInputStream(signatureData);
    String formatIdentifier = StringCodec.readUsAsciiValue(signatureDataStream);
    // An unknown identifier raises an IOException, not a runtime exception, because it comes from
    // peer data.
    Entry entry = entryFor(formatIdentifier);
    return entry.codec.read(signatureDataStream);
  }

  public void write(Signature value, OutputStream out) throws IOException {
    Entry entry = entryFor(value);
    // The blob is built in a buffer because its length prefix has to be written before its
    // content.
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    StringCodec.writeUsAsciiValue(entry.formatIdentifier, buffer);
    entry.codec.write(value, buffer);
    // The length is position(), not the backing array size, because buffer() may hold unused
    // trailing bytes.
    StringCodec.writeValue(buffer.buffer(), 0, buffer.position(), out);
  }

  public String toString() {
    return "SignatureCodec {" +
      "readingEntries=" + readingEntries +
      ", writingEntries=" + writingEntries +
      '}';
  }

  private Entry entryFor(String formatIdentifier) throws IOException {
    Entry entry = readingEntries.get(formatIdentifier);
    if (entry == null) {
      throw new IOException("Unsupported signature " +
        "format identifier: " + formatIdentifier);
    }
    return entry;
  }

  /**
   * An unregistered class is a caller error, so this throws IllegalArgumentException rather than
   * IOException.
   */
  private Entry entryFor(Signature value) {
    Entry entry = writingEntries.get(value.getClass());
    if (entry == null) {
      throw new IllegalArgumentException("Unsupported signature type: " +
        value.getClass());
    }
    return entry;
  }

  /**
   * the entry related to specific signature type, holding type informations and appropriate codec.
   */
  public static class Entry {
    public final String formatIdentifier;
    public final Class signatureClass;
    public final DataCodec<Signature> codec;

    public Entry(String formatIdentifier, Class signatureClass, DataCodec<Signature> codec) {
      Parameters.assertNotNull(formatIdentifier);
      this.formatIdentifier = formatIdentifier;
      Parameters.assertNotNull(signatureClass);
      this.signatureClass = signatureClass;
      Parameters.assertNotNull(codec);
      this.codec = codec;
    }

    public Entry(KeyType keyType, Class signatureClass, DataCodec<Signature> codec) {
      this(keyType.name, signatureClass, codec);
    }

    public String toString() {
      return "Entry {" +
        "formatIdentifier='" + formatIdentifier + '\'' +
        ", signatureClass=" + signatureClass +
        ", codec=" + codec +
        '}';
    }
  }
}
