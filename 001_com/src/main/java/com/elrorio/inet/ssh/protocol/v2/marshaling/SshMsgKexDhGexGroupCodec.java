/*
 * Converts the group message of the group-exchange key exchange to and from two mpints: the prime
 * p followed by the generator g.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.MpintCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexGroup;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public class SshMsgKexDhGexGroupCodec implements DataCodec<Message> {

  @Override
  public Message read(InputStream in) throws IOException {
    // p must be read before g; write keeps the same order, and swapping either side would exchange
    // the two values silently.
    BigInteger p = MpintCodec.readValue(in);
    BigInteger g = MpintCodec.readValue(in);

    return new SshMsgKexDhGexGroup(p, g);
  }

  @Override
  public void write(Message value, OutputStream out) throws IOException {
    SshMsgKexDhGexGroup message = (SshMsgKexDhGexGroup) value;

    MpintCodec.writeValue(message.p, out);
    MpintCodec.writeValue(message.g, out);
  }
}
