/*
 * Converts the client's group-exchange init message to and from a single mpint, the public value
 * e.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.MpintCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexInit;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public class SshMsgKexDhGexInitCodec implements DataCodec<Message> {

  @Override
  public Message read(InputStream in) throws IOException {
    BigInteger e = MpintCodec.readValue(in);

    return new SshMsgKexDhGexInit(e);
  }

  @Override
  public void write(Message value, OutputStream out) throws IOException {
    // Any other Message type fails this cast with ClassCastException; nothing else is written
    // because e is the whole body.
    SshMsgKexDhGexInit message = (SshMsgKexDhGexInit) value;

    MpintCodec.writeValue(message.e, out);
  }
}
