/*
 * Reads and writes ignore messages whose only field is a string of arbitrary bytes; on read, a
 * body that is missing or cut short yields an empty payload.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgIgnore;
import com.elrorio.util.io.DataCodec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgIgnoreCodec implements DataCodec<Message> {

  private static final byte[] EMPTY_DATA = new byte[0];

  @Override
  public Message read(InputStream in) throws IOException {
    try {
      // An available() of zero is taken to mean the body is absent, so the string is not read at
      // all.
      byte[] data = in.available() > 0 ? StringCodec.readValue(in) : EMPTY_DATA;
      return new SshMsgIgnore(data);
    } catch (EOFException e) {
      return new SshMsgIgnore(EMPTY_DATA);
    }
  }

  @Override
  public void write(Message value, OutputStream out) throws IOException {
    SshMsgIgnore message = (SshMsgIgnore) value;
    StringCodec.writeValue(message.data, out);
  }
}
