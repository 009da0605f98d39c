/*
 * Passes byte chunks from a writing thread to a reading thread through a bounded queue of copied
 * blocks, exposed as an OutputStream and InputStream pair. put copies each written range into a
 * Block and offers it to the queue, waiting in 10 ms steps while the queue is full. get drains the
 * current block before polling for the next one. The volatile closed flag is the only signal
 * shared by the two sides: once it is set, put fails unless its block was already queued, and get
 * returns -1 once the queued data has been read. Closing either stream closes the shared buffer.
 */
package com.elrorio.util.io;

import com.elrorio.util.ArrayTools;
import com.elrorio.util.Parameters;
import com.elrorio.util.Time;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class BlockBuffer {

  /**
   * Each wait on the queue lasts at most this long before closed is checked again, so a close is
   * noticed within about 10 ms.
   */
  private static final Time AWAIT_TIMEOUT = Time.millis(10);

  /**
   * Bounded by maxBlocks, counted in blocks not bytes, so put waits while that many unread writes
   * are queued.
   */
  private final BlockingQueue<Block> blocks;

  private volatile boolean closed;
  /**
   * Only get and its helpers touch this, so it belongs to the reading side; it is null until the
   * first successful poll.
   */
  private Block currentBlock;

  public BlockBuffer(int maxBlocks) {
    blocks = new LinkedBlockingQueue<>(maxBlocks);
  }

  public BlockBuffer() {
    // Integer.MAX_VALUE makes the queue effectively unbounded, so put does not wait for space in
    // practice.
    this(Integer.MAX_VALUE);
  }

  /**
   * Waits until a block with data is available. Returns -1 only once the buffer is closed and the
   * current block and every queued one are used up.
   */
  public int get(byte[] buffer, int offset, int length) throws IOException {
    adjustCurrentBlock();
    if (!currentBlockValid() && closed) {
      return -1;
    } else {
      // Returns at most what is left in the current block, so one call never spans two blocks;
      // e.g. a 10-byte block with 6 bytes already read yields 4 even if 8 were asked for.
      return currentBlock.get(buffer, offset, length);
    }
  }

  public void put(byte[] data, int offset, int length) throws IOException {
    boolean offered = false;
    while (!closed && !offered) {
      try {
        offered = blocks.offer(new Block(data, offset, length), AWAIT_TIMEOUT.value, AWAIT_TIMEOUT.unit);
      } catch (InterruptedException e) {
        // just try again
      }
    }
    // A block that was queued before the close was seen is kept, and that write counts as done.
    if (closed && !offered) {
      throw new IOException("Stream is closed.");
    }
  }

  public void close() {
    closed = true;
  }

  private void adjustCurrentBlock() {
    if (closed && blocks.isEmpty()) {
      return;
    }
    // A poll that times out leaves currentBlock null, so the loop keeps waiting until a non-empty
    // block arrives or the buffer is closed and has no queued blocks left.
    while (!currentBlockValid() && (!closed || !blocks.isEmpty())) {
      try {
        currentBlock = blocks.poll(AWAIT_TIMEOUT.value, AWAIT_TIMEOUT.unit);
      } catch (InterruptedException e) {
        // just try again
      }
    }
  }

  private boolean currentBlockValid() {
    return currentBlock != null && !currentBlock.isEmpty();
  }

  /**
   * Flush only waits for the queue to empty; bytes the reader has already taken into currentBlock
   * may still be unread when this returns.
   */
  private void awaitIsEmpty() {
    while (!closed && !blocks.isEmpty()) {
      AWAIT_TIMEOUT.sleepSafe();
    }
  }


  public static class Block {

    public final byte[] data;
    public int offset;

    private Block(byte[] data, int offset, int length) {
      // The block gets its own array of length bytes, filled from the caller's range, and its
      // offset starts at 0 whatever offset was passed.
      this.data = ArrayTools.copy(data, offset, new byte[length]);
      this.offset = 0;
    }

    public boolean isEmpty() {
      return offset >= data.length;
    }

    public int get(byte[] buffer, int offset, int length) {
      int read = Math.min(data.length - this.offset, length);
      System.arraycopy(data, this.offset, buffer, offset, read);
      this.offset += read;
      return read;
    }

    @Override
    public String toString() {
      return "Entry {" +
             "data.length=" + data.length +
             ", offset=" + offset +
             '}';
    }
  }

  public static class BufferInputStream extends InputStream {

    private final BlockBuffer buffer;
    private final byte[] oneByteBuffer;

    public BufferInputStream(BlockBuffer buffer) {
      Parameters.assertNotNull(buffer);
      this.buffer = buffer;
      this.oneByteBuffer = new byte[1];
    }

    @Override
    public int read() throws IOException {
      int read;
      do {
        read = read(oneByteBuffer, 0, 1);
      } while (read == 0);
      // Masking maps byte -1 to 255 so it can't be mistaken for end of stream.
      return read != -1 ? oneByteBuffer[0] & 0xFF : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      return buffer.get(b, off, len);
    }

    @Override
    public void close() {
      // Closing the reading side closes the shared buffer too, so a put still waiting on the
      // writer side then fails.
      buffer.close();
    }
  }

  public static class BufferOutputStream extends OutputStream {

    private final BlockBuffer buffer;
    private final byte[] oneByteBuffer;

    public BufferOutputStream(BlockBuffer buffer) {
      Parameters.assertNotNull(buffer);
      this.buffer = buffer;
      this.oneByteBuffer = new byte[1];
    }

    @Override
    public void write(int b) throws IOException {
      oneByteBuffer[0] = (byte) b;
      // Each single byte goes out as its own one-byte block.
      write(oneByteBuffer);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      buffer.put(b, off, len);
    }

    @Override
    public void flush() throws IOException {
      buffer.awaitIsEmpty();
    }

    @Override
    public void close() {
      buffer.close();
    }
  }


}
