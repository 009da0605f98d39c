/*
 * Converts BigInteger values to and from big-endian two's-complement bytes carried through
 * IntByteArrayCodec.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.primitive;

import com.elrorio.util.io.primitive.IntByteArrayCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public class MpintCodec {

  private static final byte[] ZERO_DATA = new byte[0];

  public static BigInteger readValue(InputStream in) throws IOException {
    byte[] data = IntByteArrayCodec.readBigEndianValue(in);
    // An empty array means zero here, since new BigInteger throws on a zero-length array.
    return data.length > 0 ? new BigInteger(data) : new BigInteger("0");
  }

  public static void writeValue(BigInteger value, OutputStream out) throws IOException {
    // Zero is written as no bytes at all; toByteArray keeps a sign byte, so 128 becomes 0x00 0x80.
    byte[] data = value.compareTo(BigInteger.ZERO) == 0 ? ZERO_DATA : value.toByteArray();
    IntByteArrayCodec.writeBigEndianValue(data, out);
  }

  private MpintCodec() {
  }
}
