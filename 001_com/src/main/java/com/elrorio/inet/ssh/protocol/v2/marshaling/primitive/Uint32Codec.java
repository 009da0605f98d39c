/*
 * Maps an unsigned 32-bit value onto Java's signed int and long.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.primitive;

import com.elrorio.util.io.primitive.IntCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Uint32Codec {

  public static int readValue(InputStream in) throws IOException {
    return IntCodec.readBigEndianValue(in);
  }

  public static long readLongValue(InputStream in) throws IOException {
    // The mask undoes sign extension, so an int of -1 becomes 4294967295.
    return readValue(in) & 0xFFFFFFFFL;
  }

  public static void writeValue(int value, OutputStream out) throws IOException {
    IntCodec.writeBigEndianValue(value, out);
  }

  /**
   * Only the low 32 bits survive the cast, so 4294967295L is written the same as -1.
   */
  public static void writeValue(long value, OutputStream out) throws IOException {
    writeValue((int) value, out);
  }

  private Uint32Codec() {
  }
}
