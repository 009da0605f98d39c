/*
 * Converts the older form of the group-exchange request, whose body is a single uint32 n with no
 * min or max bounds.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexRequestOld;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgKexDhGexRequestOldCodec implements DataCodec<Message> {

  @Override
  public Message read(InputStream in) throws IOException {
    int n = Uint32Codec.readValue(in);

    return new SshMsgKexDhGexRequestOld(n);
  }

  @Override
  public void write(Message value, OutputStream out) throws IOException {
    // Any other Message type fails this cast with ClassCastException before anything is written.
    SshMsgKexDhGexRequestOld message = (SshMsgKexDhGexRequestOld) value;

    Uint32Codec.writeValue(message.n, out);
  }
}
