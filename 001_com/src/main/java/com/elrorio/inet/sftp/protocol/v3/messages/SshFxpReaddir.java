/*
 * Describes a read-directory request: a request id and the handle bytes it refers to, both final.
 * accept forwards the message and its connection to SshFxpReaddir.Handler.
 */
package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

import java.util.Arrays;

public class SshFxpReaddir extends Message<SshFxpReaddir.Handler> {

  public final int id;
  public final byte[] handle;

  public SshFxpReaddir(int id, byte[] handle) {
    this.id = id;
    Parameters.assertNotNull(handle);
    // The array reference is kept as given, so the message shares the caller's handle bytes.
    this.handle = handle;
  }

  @Override
  public void accept(SshFxpReaddir.Handler handler, MessageConnection<Message> connection) {
    handler.handle(this, connection);
  }

  @Override
  public String toString() {
    // The handle prints through Arrays.toString as a bracketed list of signed byte values.
    return "SshFxpReaddir {" +
        "id=" + id +
        ", handle=" + Arrays.toString(handle) +
        '}';
  }

  public interface Handler extends Message.HandlerBase {
    void handle(SshFxpReaddir message, MessageConnection<Message> connection);
  }
}
