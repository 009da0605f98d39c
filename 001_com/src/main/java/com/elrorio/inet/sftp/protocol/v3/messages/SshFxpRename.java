/*
 * Carries a rename request: a request id, the old path and the new path, in final fields. accept
 * forwards the message and its connection to SshFxpRename.Handler.
 */
package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshFxpRename extends Message<SshFxpRename.Handler> {

  public final int id;
  public final String oldPath;
  public final String newPath;

  public SshFxpRename(int id, String oldPath, String newPath) {
    this.id = id;
    // The two paths are checked one at a time, oldPath first, each just before it is stored.
    Parameters.assertNotNull(oldPath);
    this.oldPath = oldPath;
    Parameters.assertNotNull(newPath);
    this.newPath = newPath;
  }

  @Override
  public void accept(SshFxpRename.Handler handler, MessageConnection<Message> connection) {
    // The static type SshFxpRename selects the handler overload.
    handler.handle(this, connection);
  }

  @Override
  public String toString() {
    // Both paths are printed in single quotes, so empty paths show up as ''.
    return "SshFxpRename {" +
        "id=" + id +
        ", oldPath='" + oldPath + '\'' +
        ", newPath='" + newPath + '\'' +
        '}';
  }

  public interface Handler extends Message.HandlerBase {
    void handle(SshFxpRename message, MessageConnection<Message> connection);
  }
}
