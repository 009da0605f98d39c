/*
 * Produces the deflate-compressed form of another input stream, so reading from it yields
 * compressed bytes. Each read feeds raw input from the base stream into the Deflater whenever it
 * runs dry, and the Deflater writes straight into the caller's array. When the base stream ends,
 * finish() is called, which lets the Deflater flush what it holds and report finished; read then
 * turns that into -1.
 */
package com.elrorio.util.io;

import com.elrorio.util.IOTools;
import com.elrorio.util.Parameters;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;

public class DeflaterInputStream extends InputStream {

  private static final int DEFAULT_BUFFER_SIZE = 512;
  /**
   * One byte is enough for read(); skip replaces it with a 512-byte scratch array.
   */
  private static final int INITIAL_BUFFER_SIZE = 1;
  private static final int EOF = -1;

  private final InputStream base;
  private final Deflater deflater;
  private final byte[] deflaterBuffer;

  private byte[] buffer;
  private boolean eofReached;

  public DeflaterInputStream(InputStream base, Deflater deflater, int bufferSize) {
    Parameters.assertNotNull(base);
    this.base = base;

    Parameters.assertNotNull(deflater);
    this.deflater = deflater;

    this.deflaterBuffer = new byte[bufferSize];
    this.buffer = new byte[INITIAL_BUFFER_SIZE];
  }

  public DeflaterInputStream(InputStream base, Deflater deflater) {
    this(base, deflater, DEFAULT_BUFFER_SIZE);
  }

  public DeflaterInputStream(InputStream base) {
    this(base, new Deflater());
  }

  @Override
  public void close() throws IOException {
    try {
      // end() releases the deflater's native resources; base is closed even if it throws.
      deflater.end();
    } finally {
      IOTools.close(base);
    }
  }

  @Override
  public int read() throws IOException {
    int read = read(buffer, 0, 1);
    return read == EOF ? EOF : buffer[0] & 0xFF;
  }

  @Override
  public int read(byte[] data, int offset, int length) throws IOException {
    int read = 0;

    // Keeps going until the requested range is full or the deflater has finished, so one call may
    // read the base stream many times.
    while (length > 0 && !deflater.finished()) {
      updateDeflator();

      int compressedDataLength = deflater.deflate(data, offset, length);
      read += compressedDataLength;
      offset += compressedDataLength;
      length -= compressedDataLength;
    }

    // -1 is returned only when nothing was produced in this call; a call that emits the last bytes
    // returns their count, and the next call returns -1.
    if (read == 0 && deflater.finished()) {
      eofReached = true;
      read = EOF;
    }

    return read;
  }

  @Override
  public long skip(long n) throws IOException {
    if (buffer.length < DEFAULT_BUFFER_SIZE) {
      buffer = new byte[DEFAULT_BUFFER_SIZE];
    }

    // Skips at most Integer.MAX_VALUE bytes per call; e.g. skip(1000) reads 512 and then 488
    // compressed bytes.
    int total = (int) Math.min(n, Integer.MAX_VALUE);
    long skipped = 0;
    while (total > 0) {
      int read = read(buffer, 0, Math.min(total, buffer.length));
      if (read < 0) {
        break;
      }

      skipped += read;
      total -= read;
    }

    return skipped;
  }

  @Override
  public int available() throws IOException {
    // Only a hint: 1 until end of stream has been returned, then 0.
    return eofReached ? 0 : 1;
  }

  private void updateDeflator() throws IOException {
    if (deflater.needsInput()) {
      int read = base.read(deflaterBuffer, 0, deflaterBuffer.length);
      if (read > 0) {
        deflater.setInput(deflaterBuffer, 0, read);
      } else if (read < 0) {
        deflater.finish();
      }
    }
  }

}
