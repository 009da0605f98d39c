/*
 * Describes a stat request, a request id plus a path, both final. accept dispatches the message
 * and its connection to SshFxpStat.Handler.
 */
package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshFxpStat extends Message<SshFxpStat.Handler> {

  public final int id;
  public final String path;

  public SshFxpStat(int id, String path) {
    this.id = id;
    // Parameters.assertNotNull is applied to path before it is assigned; id is not checked.
    Parameters.assertNotNull(path);
    this.path = path;
  }

  @Override
  public void accept(SshFxpStat.Handler handler, MessageConnection<Message> connection) {
    // The static type SshFxpStat decides which handler method is called.
    handler.handle(this, connection);
  }

  @Override
  public String toString() {
    return "SshFxpStat {" +
        "id=" + id +
        ", path='" + path + '\'' +
        '}';
  }

  public interface Handler extends Message.HandlerBase {
    void handle(SshFxpStat message, MessageConnection<Message> connection);
  }
}
