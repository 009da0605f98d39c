/*
 * Packages a real-path request as a request id and a path in final fields. accept dispatches the
 * message and the connection to SshFxpRealPath.Handler.
 */
package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshFxpRealPath extends Message<SshFxpRealPath.Handler> {

  public final int id;
  public final String path;

  public SshFxpRealPath(int id, String path) {
    this.id = id;
    // Parameters.assertNotNull runs on path before it is assigned; id is not checked.
    Parameters.assertNotNull(path);
    this.path = path;
  }

  @Override
  public void accept(SshFxpRealPath.Handler handler, MessageConnection<Message> connection) {
    // The call binds to the SshFxpRealPath overload because this has that static type here.
    handler.handle(this, connection);
  }

  @Override
  public String toString() {
    return "SshFxpRealPath {" +
        "id=" + id +
        ", path='" + path + '\'' +
        '}';
  }

  public interface Handler extends Message.HandlerBase {
    void handle(SshFxpRealPath message, MessageConnection<Message> connection);
  }
}
