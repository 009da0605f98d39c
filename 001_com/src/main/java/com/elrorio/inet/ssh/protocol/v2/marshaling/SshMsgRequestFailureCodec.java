/*
 * Handles the request-failure message, which carries no fields: decoding consumes nothing from the
 * stream, encoding writes zero bytes, and the value passed to write is never inspected or cast.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgRequestFailure;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgRequestFailureCodec implements DataCodec<Message> {

  @Override
  public Message read(InputStream in) throws IOException {
    return new SshMsgRequestFailure();
  }

  @Override
  public void write(Message value, OutputStream out) throws IOException {
  }
}
