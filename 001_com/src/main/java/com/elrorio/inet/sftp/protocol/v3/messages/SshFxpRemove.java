/*
 * Represents a remove request made of a request id and a filename, both final. accept hands the
 * message and its connection to SshFxpRemove.Handler.
 */
package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshFxpRemove extends Message<SshFxpRemove.Handler> {

  public final int id;
  public final String filename;

  public SshFxpRemove(int id, String filename) {
    this.id = id;
    // filename passes through Parameters.assertNotNull before it is stored; id accepts any int.
    Parameters.assertNotNull(filename);
    this.filename = filename;
  }

  @Override
  public void accept(SshFxpRemove.Handler handler, MessageConnection<Message> connection) {
    // The overload chosen is the one taking SshFxpRemove, fixed by the static type of this.
    handler.handle(this, connection);
  }

  @Override
  public String toString() {
    return "SshFxpRemove {" +
        "id=" + id +
        ", filename='" + filename + '\'' +
        '}';
  }

  public interface Handler extends Message.HandlerBase {
    void handle(SshFxpRemove message, MessageConnection<Message> connection);
  }
}
