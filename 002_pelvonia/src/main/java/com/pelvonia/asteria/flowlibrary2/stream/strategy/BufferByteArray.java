package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.util.Pair;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an input stream through a buffer of a fixed size. Each call keeps the bytes from rowSpos
 * on and fills the rest of the buffer from the stream, so the returned position is 0.
 */
class BufferByteArray extends AbstractByteArrayObject {

  private InputStream is;
  private int bufferSize;
  private byte[] data = null;

  BufferByteArray(InputStream is, int bufferSize) {
    super();
    this.is = is;
    // A record length of 0 is rejected by the caller; keep at least one byte.
    this.bufferSize = Math.max(bufferSize, 1);
  }

  @Override
  Pair<byte[], Integer> nextData(int rowSpos) throws IOException {
    int remain = (data == null) ? 0 : Math.max(data.length - rowSpos, 0);
    byte[] buf = new byte[Math.max(bufferSize, remain)];
    if (remain > 0) {
      System.arraycopy(data, rowSpos, buf, 0, remain);
    }
    int len = remain;
    while (len < buf.length) {
      int n = is.read(buf, len, buf.length - len);
      if (n == -1) {
        break;
      }
      len += n;
    }
    if (len < buf.length) {
      byte[] trimmed = new byte[len];
      System.arraycopy(buf, 0, trimmed, 0, len);
      buf = trimmed;
    }
    data = buf;
    return new Pair<>(data, 0);
  }
}
