/*
 * Carries a version number and a string-to-string extension map in final fields, with no request
 * id. The one-argument constructor supplies an empty map. accept forwards the message and its
 * connection to SshFxpVersion.Handler.
 */
package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

import java.util.LinkedHashMap;
import java.util.Map;

public class SshFxpVersion extends Message<SshFxpVersion.Handler> {

  public final int version;
  public final Map<String, String> extensionData;

  public SshFxpVersion(int version, Map<String, String> extensionData) {
    this.version = version;
    Parameters.assertNotNull(extensionData);
    // The map is stored by reference, so entries the caller adds later appear in this message.
    this.extensionData = extensionData;
  }

  public SshFxpVersion(int version) {
    // A fresh LinkedHashMap keeps entries in insertion order, so toString lists extensions in the
    // order they were put. It starts empty and can still be added to.
    this(version, new LinkedHashMap<>());
  }

  @Override
  public void accept(Handler handler, MessageConnection<Message> connection) {
    handler.handle(this, connection);
  }

  @Override
  public String toString() {
    // The map prints in its own format, e.g. one entry a to b shows as extensionData={a=b}.
    return "SshFxpVersion {" +
        "version=" + version +
        ", extensionData=" + extensionData +
        '}';
  }

  public interface Handler extends Message.HandlerBase {
    void handle(SshFxpVersion message, MessageConnection<Message> connection);
  }
}
