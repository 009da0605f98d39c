/*
 * Reads and writes a 64-bit value held in a signed long, big-endian via LongCodec.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.primitive;

import com.elrorio.util.io.primitive.LongCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Uint64Codec {

  /**
   * A signed long tops out at 2^63 - 1, so a caller needing the full unsigned range must read
   * negative results as large values.
   */
  public static long readValue(InputStream in) throws IOException {
    return LongCodec.readBigEndianValue(in);
  }

  public static void writeValue(long value, OutputStream out) throws IOException {
    LongCodec.writeBigEndianValue(value, out);
  }

  private Uint64Codec() {
  }
}
