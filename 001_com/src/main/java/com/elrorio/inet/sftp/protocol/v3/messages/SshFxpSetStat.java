/*
 * Holds a set-attributes request in final fields: a request id, a path and a FileAttributes value.
 * accept passes the message and its connection to SshFxpSetStat.Handler.
 */
package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshFxpSetStat extends Message<SshFxpSetStat.Handler> {

  public final int id;
  public final String path;
  public final FileAttributes attributes;

  public SshFxpSetStat(int id, String path, FileAttributes attributes) {
    this.id = id;
    Parameters.assertNotNull(path);
    this.path = path;
    // attributes is checked after path, and the object is stored by reference.
    Parameters.assertNotNull(attributes);
    this.attributes = attributes;
  }

  @Override
  public void accept(SshFxpSetStat.Handler handler, MessageConnection<Message> connection) {
    // The handler overload for SshFxpSetStat is picked at compile time from the type of this.
    handler.handle(this, connection);
  }

  @Override
  public String toString() {
    // The attributes part of the text comes from FileAttributes's own toString.
    return "SshFxpSetStat {" +
        "id=" + id +
        ", path='" + path + '\'' +
        ", attributes=" + attributes +
        '}';
  }

  public interface Handler extends Message.HandlerBase {
    void handle(SshFxpSetStat message, MessageConnection<Message> connection);
  }
}
