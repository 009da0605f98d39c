/*
 * Carries an open-directory request as a request id and a path in final fields. accept hands the
 * message and its connection to an SshFxpOpendir.Handler.
 */
package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshFxpOpendir extends Message<SshFxpOpendir.Handler> {

  public final int id;
  public final String path;

  public SshFxpOpendir(int id, String path) {
    this.id = id;
    // Only path goes through Parameters.assertNotNull; id is stored as given.
    Parameters.assertNotNull(path);
    this.path = path;
  }

  @Override
  public void accept(SshFxpOpendir.Handler handler, MessageConnection<Message> connection) {
    // The static type of this is SshFxpOpendir here, so the call binds to the handler overload for
    // this message type.
    handler.handle(this, connection);
  }

  @Override
  public String toString() {
    return "SshFxpOpendir {" +
        "id=" + id +
        ", path='" + path + '\'' +
        '}';
  }

  public interface Handler extends Message.HandlerBase {
    void handle(SshFxpOpendir message, MessageConnection<Message> connection);
  }
}
