/*
 * Holds a write request in final fields: a request id, handle bytes, a 64-bit file offset and a
 * slice of a data array given by dataOffset and dataLength. The shorter constructor covers the
 * whole array. accept passes the message and its connection to SshFxpWrite.Handler.
 */
package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

import java.util.Arrays;

public class SshFxpWrite extends Message<SshFxpWrite.Handler> {

  public final int id;
  public final byte[] handle;
  public final long offset;
  public final byte[] data;
  /**
   * dataOffset and dataLength mark the slice of data being written, e.g. a 10-byte array with
   * dataOffset 2 and dataLength 4 covers indices 2 to 5.
   */
  public final int dataOffset;
  public final int dataLength;

  public SshFxpWrite(int id, byte[] handle, long offset, byte[] data, int dataOffset, int dataLength) {
    this.id = id;
    Parameters.assertNotNull(handle);
    this.handle = handle;
    this.offset = offset;
    Parameters.assertNotNull(data);
    // data is kept by reference, so the message and the caller share one array.
    this.data = data;
    this.dataOffset = dataOffset;
    this.dataLength = dataLength;
  }

  public SshFxpWrite(int id, byte[] handle, long offset, byte[] data) {
    // Uses the whole array, from 0 to data.length. A null data throws NullPointerException at
    // data.length before the delegated assertNotNull runs.
    this(id, handle, offset, data, 0, data.length);
  }

  @Override
  public void accept(SshFxpWrite.Handler handler, MessageConnection<Message> connection) {
    handler.handle(this, connection);
  }

  @Override
  public String toString() {
    // Only dataLength is printed, not the bytes or dataOffset, so large payloads do not end up in
    // the text.
    return "SshFxpWrite {" +
        "id=" + id +
        ", handle=" + Arrays.toString(handle) +
        ", offset=" + offset +
        ", dataLength=" + dataLength +
        '}';
  }

  public interface Handler extends Message.HandlerBase {
    void handle(SshFxpWrite message, MessageConnection<Message> connection);
  }
}
