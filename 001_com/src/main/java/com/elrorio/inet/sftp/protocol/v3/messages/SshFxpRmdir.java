/*
 * Wraps a remove-directory request as a request id and a path in final fields. accept routes the
 * message and its connection to SshFxpRmdir.Handler.
 */
package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshFxpRmdir extends Message<SshFxpRmdir.Handler> {

  public final int id;
  public final String path;

  public SshFxpRmdir(int id, String path) {
    this.id = id;
    // path goes through Parameters.assertNotNull before it is stored; id is kept unchecked.
    Parameters.assertNotNull(path);
    this.path = path;
  }

  @Override
  public void accept(SshFxpRmdir.Handler handler, MessageConnection<Message> connection) {
    // The call binds to the SshFxpRmdir overload through the static type of this.
    handler.handle(this, connection);
  }

  @Override
  public String toString() {
    return "SshFxpRmdir {" +
        "id=" + id +
        ", path='" + path + '\'' +
        '}';
  }

  public interface Handler extends Message.HandlerBase {
    void handle(SshFxpRmdir message, MessageConnection<Message> connection);
  }
}
