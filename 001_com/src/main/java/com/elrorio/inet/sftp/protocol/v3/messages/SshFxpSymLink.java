/*
 * Represents a symbolic-link request: a request id, the link path and the target path, in final
 * fields. accept hands the message and its connection to SshFxpSymLink.Handler.
 */
package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshFxpSymLink extends Message<SshFxpSymLink.Handler> {

  public final int id;
  public final String linkPath;
  public final String targetPath;

  public SshFxpSymLink(int id, String linkPath, String targetPath) {
    this.id = id;
    // linkPath is checked and stored first, then targetPath; a null in either stops construction
    // at that check.
    Parameters.assertNotNull(linkPath);
    this.linkPath = linkPath;
    Parameters.assertNotNull(targetPath);
    this.targetPath = targetPath;
  }

  @Override
  public void accept(SshFxpSymLink.Handler handler, MessageConnection<Message> connection) {
    // The call resolves to the SshFxpSymLink overload from the static type of this.
    handler.handle(this, connection);
  }

  @Override
  public String toString() {
    // Both paths are printed quoted, with linkPath first, matching the constructor's argument
    // order.
    return "SshFxpSymLink {" +
        "id=" + id +
        ", linkPath='" + linkPath + '\'' +
        ", targetPath='" + targetPath + '\'' +
        '}';
  }

  public interface Handler extends Message.HandlerBase {
    void handle(SshFxpSymLink message, MessageConnection<Message> connection);
  }
}
