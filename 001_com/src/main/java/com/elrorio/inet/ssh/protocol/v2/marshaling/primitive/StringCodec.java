/*
 * Reads and writes strings either as raw byte arrays through IntByteArrayCodec or as text through
 * IntStringCodec, both in big-endian form. The byte-array forms leave the bytes uninterpreted,
 * while the text forms fix the charset to US-ASCII or UTF-8. A value must therefore be read back
 * with the same charset it was written with.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.primitive;

import com.elrorio.util.io.primitive.IntByteArrayCodec;
import com.elrorio.util.io.primitive.IntStringCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class StringCodec {

  public static byte[] readValue(InputStream in) throws IOException {
    return IntByteArrayCodec.readBigEndianValue(in);
  }

  /**
   * Only the slice from offset for length bytes is written, which lets a caller such as
   * SignatureCodec.write send part of a larger buffer without copying it.
   */
  public static void writeValue(byte[] value, int offset, int length, OutputStream out)
    throws IOException {
    IntByteArrayCodec.writeBigEndianValue(value, offset, length, out);
  }

  public static void writeValue(byte[] value, OutputStream out) throws IOException {
    IntByteArrayCodec.writeBigEndianValue(value, out);
  }

  public static String readUsAsciiValue(InputStream in) throws IOException {
    return IntStringCodec.readBigEndianValue(StandardCharsets.US_ASCII, in);
  }

  public static void writeUsAsciiValue(String value, OutputStream out) throws IOException {
    IntStringCodec.writeBigEndianValue(value, StandardCharsets.US_ASCII, out);
  }

  public static String readUtf8Value(InputStream in) throws IOException {
    return IntStringCodec.readBigEndianValue(StandardCharsets.UTF_8, in);
  }

  public static void writeUtf8Value(String value, OutputStream out) throws IOException {
    IntStringCodec.writeBigEndianValue(value, StandardCharsets.UTF_8, out);
  }

  private StringCodec() {
  }
}
