/*
 * Wraps a read-link request, a request id plus a path, in final fields. accept routes the message
 * to the matching SshFxpReadLink.Handler overload together with the connection.
 */
package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshFxpReadLink extends Message<SshFxpReadLink.Handler> {

  public final int id;
  public final String path;

  public SshFxpReadLink(int id, String path) {
    this.id = id;
    // path is checked with Parameters.assertNotNull before assignment; id takes any int.
    Parameters.assertNotNull(path);
    this.path = path;
  }

  @Override
  public void accept(SshFxpReadLink.Handler handler, MessageConnection<Message> connection) {
    // Overload resolution on the static type SshFxpReadLink selects the handler method.
    handler.handle(this, connection);
  }

  @Override
  public String toString() {
    return "SshFxpReadLink {" +
        "id=" + id +
        ", path='" + path + '\'' +
        '}';
  }

  public interface Handler extends Message.HandlerBase {
    void handle(SshFxpReadLink message, MessageConnection<Message> connection);
  }
}
