/*
 * Holds a read request in final fields: a request id, a handle as raw bytes, a 64-bit file offset
 * and a 32-bit length. accept passes the message, with the connection it belongs to, to
 * SshFxpRead.Handler.
 */
package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

import java.util.Arrays;

public class SshFxpRead extends Message<SshFxpRead.Handler> {

  public final int id;
  public final byte[] handle;
  public final long offset;
  public final int length;

  public SshFxpRead(int id, byte[] handle, long offset, int length) {
    this.id = id;
    Parameters.assertNotNull(handle);
    // The handle array is stored by reference and not copied, so later writes to the caller's
    // array show through this message.
    this.handle = handle;
    this.offset = offset;
    this.length = length;
  }

  @Override
  public void accept(SshFxpRead.Handler handler, MessageConnection<Message> connection) {
    handler.handle(this, connection);
  }

  @Override
  public String toString() {
    // Arrays.toString prints the handle byte by byte, so a two-byte handle {1, 2} appears as
    // handle=[1, 2].
    return "SshFxpRead {" +
        "id=" + id +
        ", handle=" + Arrays.toString(handle) +
        ", offset=" + offset +
        ", length=" + length +
        '}';
  }

  public interface Handler extends Message.HandlerBase {
    void handle(SshFxpRead message, MessageConnection<Message> connection);
  }
}
