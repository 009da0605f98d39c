/*
 * Reply carrying a request id, a numeric status code, a message text and a language tag in final
 * fields. It can be built from a raw int code or from a StatusCode, whose code field is unwrapped.
 * accept passes the message and its connection to SshFxpStatus.Handler.
 */
package com.elrorio.inet.sftp.protocol.v3.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshFxpStatus extends Message<SshFxpStatus.Handler> {

  public final int id;
  public final int code;
  public final String message;
  public final String languageTag;

  public SshFxpStatus(int id, int code, String message, String languageTag) {
    this.id = id;
    // code is stored unchecked, so any int value is accepted here.
    this.code = code;
    Parameters.assertNotNull(message);
    this.message = message;
    // languageTag is checked like message, so both texts are required even when they are empty
    // strings.
    Parameters.assertNotNull(languageTag);
    this.languageTag = languageTag;
  }

  public SshFxpStatus(int id, StatusCode statusCode, String message, String languageTag) {
    // Delegates with statusCode.code, so a status built from a StatusCode has the same fields as
    // one built from that int. A null statusCode fails at the field access, before any parameter
    // check.
    this(id, statusCode.code, message, languageTag);
  }

  @Override
  public void accept(SshFxpStatus.Handler handler, MessageConnection<Message> connection) {
    handler.handle(this, connection);
  }

  @Override
  public String toString() {
    // The code prints as its raw number, not as a StatusCode name.
    return "SshFxpStatus {" +
        "id=" + id +
        ", code=" + code +
        ", message='" + message + '\'' +
        ", languageTag='" + languageTag + '\'' +
        '}';
  }

  public interface Handler extends Message.HandlerBase {
    void handle(SshFxpStatus message, MessageConnection<Message> connection);
  }
}
