/*
 * Reads and writes raw byte runs with no length prefix, so the caller must know the length from
 * elsewhere.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.primitive;

import com.elrorio.util.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteArrayCodec {

  /**
   * A length of zero yields an empty array; otherwise the new array is handed to IOTools.read to
   * be filled from the stream.
   */
  public static byte[] readValue(int length, InputStream in) throws IOException {
    byte[] data = new byte[length];
    IOTools.read(data, in);
    return data;
  }

  public static void writeValue(byte[] value, int offset, int length, OutputStream out)
    throws IOException {
    out.write(value, offset, length);
  }

  public static void writeValue(byte[] value, OutputStream out) throws IOException {
    out.write(value);
  }

  private ByteArrayCodec() {
  }
}
